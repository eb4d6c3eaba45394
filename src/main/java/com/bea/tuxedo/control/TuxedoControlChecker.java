/*
 * Validates, at annotation-processing time, each method of a control type that carries the tuxedo
 * annotation, and reports problems through the environment's messager instead of throwing. Checks
 * on each such method run in a fixed order: service type (one-way methods must return void, queue
 * methods need matching queue names and spaces), then service name, then buffer type against
 * parameter count and types, and last a recursive walk of the return type's fields that fails on
 * classes that refer back to themselves. The accessor conventions and the visited-class set are
 * instance fields, so one method's checks must finish before the next begins. Field and view
 * mapping is handed to TuxClassFMLValidate, TuxClassViewValidate and TuxValidateField.
 */
package com.bea.tuxedo.control;

import com.bea.tuxedo.control.TuxedoControl.BufferType;
import com.bea.tuxedo.control.TuxedoControl.ServiceType;
import com.bea.tuxedo.control.TuxedoControl.tuxedo;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.beehive.controls.api.bean.ControlChecker;

/**
 * Checker - checks the Control specification
 *
 */

public class TuxedoControlChecker
                 implements ControlChecker 
{
    /**
     * Codes that tell checkArgumentCount how many parameters a buffer type allows;
     * ARGS_ZERO_OR_ONE accepts 0 or 1, and ARGS_ANY skips the check.
     */
    private static final int ARGS_NONE = 0;
    private static final int ARGS_ONE = 1;
    private static final int ARGS_ZERO_OR_ONE = 2;
    private static final int ARGS_ANY = 3;
    
    /**
     * Accessor naming rules from the current method's annotation, set in checkTuxedo before the
     * other checks and passed on to view and field validation; each annotated method overwrites
     * it.
     */
    private TuxedoControl.AccessorName conventions;
    /**
     * Names of the classes on the current path of the return-type walk; checkReturnType creates it
     * anew at level 0 and removes each name as its level returns.
     */
    private HashSet classSet;

    /**
     * Only type declarations are examined; every method of the type goes to checkTuxedo, which
     * ignores methods without the annotation.
     */
    public void check(Declaration decl, AnnotationProcessorEnvironment env) 
    {
        if (decl instanceof TypeDeclaration) 
        {
            Collection<? extends MethodDeclaration> methods = ((TypeDeclaration)decl).getMethods();
            for (MethodDeclaration method : methods) 
            {
                checkTuxedo(method, env);
            }
        }
   }
   
   private void checkTuxedo(MethodDeclaration method, AnnotationProcessorEnvironment env)
   {
    	tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
		if(methodTuxedo == null)
		{
			return;
		}

		// Must be set before checkBufferType runs, because getViewTable and validateFields read
		// this field.
		conventions = methodTuxedo.accessorNameConventions();

	   // Each check reports its own errors, so one method can collect several messages; the result
	   // of checkReturnType is unused because it reports the circular case itself.
	   checkServiceType(method, env);
	   checkServiceName(method, env);
	   checkBufferType(method, env);
       checkReturnType(method, env, method.getReturnType(), 0);
   }
   
   /**
    * Infers direction from the signature: a non-void return means dequeue and any parameter means
    * enqueue, so a method like Foo get(Bar b) is checked as both. Only the first missing setting
    * is reported.
    */
   private void checkQueueService(MethodDeclaration method, AnnotationProcessorEnvironment env)
   {
	    tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
    	boolean isEnqueue = false;
		boolean isDequeue = false;
    	
	    if(!(method.getReturnType() instanceof VoidType))
	    {
	    	isDequeue = true;
	    }
		if(!method.getParameters().isEmpty())
		{
			isEnqueue = true;
		}
		
		if(isEnqueue)
		{
		    if(methodTuxedo.sendQueueName().equals("") ||
		       methodTuxedo.sendQueueSpace().equals(""))
		    {
			    env.getMessager().printError(method.getPosition(), ValidationResources.getString("enqueue-description") +
						     " " + ValidationResources.getString("enqueue-prescription"));
				return;
		    }
		}
		
		if(isDequeue)
		{
		    // With no receive queue space the send queue space must be given, and the queue name
		    // then comes from the receive name, or else from the reply or send name.
		    if(methodTuxedo.receiveQueueSpace().equals(""))
		    {
			    if(methodTuxedo.sendQueueSpace().equals(""))
			    {
				    env.getMessager().printError(method.getPosition(), ValidationResources.getString("dequeue-qspace-description") +
							     " " + ValidationResources.getString("dequeue-qspace-prescription"));
					return;
			    }
			    if(methodTuxedo.receiveQueueName().equals(""))
			    {
					// Either a reply or a send queue name is enough when no receive name is set.
					if(methodTuxedo.replyQueueName().equals("") &&
						methodTuxedo.sendQueueName().equals(""))
					{
						env.getMessager().printError(method.getPosition(), ValidationResources.getString("dequeue-norecvname-description") +
									 " " + ValidationResources.getString("dequeue-norecvname-prescription"));
						return;
					}
			    }
				else
				{
					// A receive name with no receive space still needs a send queue name.
					if(methodTuxedo.sendQueueName().equals(""))
					{
						env.getMessager().printError(method.getPosition(), ValidationResources.getString("dequeue-norecvspace-description") +
									 " " + ValidationResources.getString("dequeue-norecvspace-prescription"));
						return;
					}
				}
		    }
		    else if(methodTuxedo.receiveQueueName().equals(""))
		    {
				// A receive space given without a receive name is reported.
				env.getMessager().printError(method.getPosition(), ValidationResources.getString("dequeue-recvspace-description") +
										 " " + ValidationResources.getString("dequeue-recvspace-prescription"));
				return;
		    }
		}

   }
   
   private void checkServiceType(MethodDeclaration method, AnnotationProcessorEnvironment env)
   {
   	tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
	   // A one-way service must be declared void; queue services get their own checks, and other
	   // service types pass unchecked here.
	   if(methodTuxedo.serviceType() == ServiceType.ONEWAY) 
	   {
		if(!(method.getReturnType() instanceof VoidType))
		{
		    env.getMessager().printError(method.getPosition(), ValidationResources.getString("oneway-return-description") +
						 " " + ValidationResources.getString("oneway-return-prescription"));
				return;
			
		}
	   }
	   else if(methodTuxedo.serviceType() == ServiceType.QUEUE)
	   {
	   	checkQueueService(method, env);
	   }
   }
   
    // Return false if arguments are incorrect.
    private boolean checkArgumentCount(int argsAllowed, 
				    MethodDeclaration method, 
				    AnnotationProcessorEnvironment env)
    {
	tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
	// The buffer type's string form is inserted into the description messages.
	String typeString = methodTuxedo.bufferType().toString();
	int numArgs =  method.getParameters().size();
	boolean ret = true;
	
	switch(argsAllowed)
	{
	case ARGS_NONE:
	    if(numArgs != 0)
	    {
		env.getMessager().printError(method.getPosition(),
		        ValidationResources.getString("noargs-description",typeString) + " "
		         + ValidationResources.getString("noargs-prescription"));
		ret = false;
	    }
	    break;
	case ARGS_ONE:
	    if(numArgs != 1)
	    {
		env.getMessager().printError(method.getPosition(),
		        ValidationResources.getString("onearg-description",typeString) + " "
			 + ValidationResources.getString("onearg-prescription"));
		ret = false;
	    }
	    break;
	case ARGS_ZERO_OR_ONE:
	    if(numArgs > 1)
	    {
		env.getMessager().printError(method.getPosition(),
		        ValidationResources.getString("multiargs-description",typeString) + " "
			 + ValidationResources.getString("multiargs-prescription"));
		ret = false;
	    }
	    break;
	// Every count is accepted, so ret stays true.
	case ARGS_ANY:
	}
	
	return ret;
	
    }
    
	/**
	 * Builds one validator from the space-separated class names in fieldTables, so "A B" adds the
	 * declarations of A and then B. An empty setting, or any name that does not resolve to a type,
	 * is reported and gives null, which validateFields then skips.
	 */
	private TuxClassFMLValidate getFieldTable(boolean isFML32, MethodDeclaration method, AnnotationProcessorEnvironment env)
	{
		tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
	
		if(methodTuxedo.fieldTables().equals(""))
		{
		    env.getMessager().printError(method.getPosition(), ValidationResources.getString("missing-field-table-description") +
						 " " + ValidationResources.getString("missing-field-table-prescription"));
		    
		    return null;
		}
		
		StringTokenizer classNames = new StringTokenizer(methodTuxedo.fieldTables()," ");
		TuxClassFMLValidate fldTable = new TuxClassFMLValidate(isFML32, method, env);
		
		while(classNames.hasMoreTokens())
		{
			String fldTableName = classNames.nextToken();
			TypeDeclaration td = env.getTypeDeclaration(fldTableName);
			if(td==null)
			{
				env.getMessager().printError(method.getPosition(), ValidationResources.getString("field-table-class-description", fldTableName) +
						 " " + ValidationResources.getString("field-table-class-prescription"));
				return null;
			}

		    fldTable.addTable(td);

		}
		
		return fldTable;
	}
	
	/**
	 * Resolves the single class named by sendViewClass; an empty name or an unresolved class is
	 * reported and gives null.
	 */
	private TuxClassViewValidate getViewTable(MethodDeclaration method, AnnotationProcessorEnvironment env)
	{
		tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
	
		String viewClassName = methodTuxedo.sendViewClass();

		if(viewClassName.equals(""))
		{
			env.getMessager().printError(method.getPosition(), ValidationResources.getString("send-view-class-description") + " " + ValidationResources.getString("send-view-class-prescription"));
			return null;
		}
		
		TypeDeclaration td = env.getTypeDeclaration(viewClassName);
		if(td==null)
		{
			env.getMessager().printError(method.getPosition(), ValidationResources.getString("view-class-description", viewClassName) + " " + ValidationResources.getString("field-table-class-prescription"));
			return null;
		}

		return new TuxClassViewValidate(td, conventions, env);
	}

    
    /**
     * Runs one TuxValidateField over every parameter, by simple name and declared type, using the
     * method's mapping strictness. A null table means an error was already reported, and a method
     * with no parameters has nothing to map.
     */
    private void validateFields(MethodDeclaration method, AnnotationProcessorEnvironment env, ITuxClass tuxClass, boolean isFML)
    {
		tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);

    	TuxValidateField fieldValidator;

		if(tuxClass == null)
		{
			return;
		}

    	if(method.getParameters().size()==0)
    	{
    		return;
    	}
    	
		fieldValidator = new TuxValidateField(method, env, tuxClass, methodTuxedo.mappingStrictness(), isFML, conventions);
	
		Iterator iter = method.getParameters().iterator();
		while(iter.hasNext())
		{
	    	ParameterDeclaration param = (ParameterDeclaration) iter.next();
	    
			fieldValidator.validate(param.getSimpleName(), param.getType()); 
	   	}
    }
    
    /**
     * This is true only for a single parameter whose declared type is, or directly extends, the
     * matching jatmi type. For example, a buffer type whose string form is FML32 gives
     * weblogic.wtc.jatmi.TypedFML32.
     */
    private boolean checkForWTCBufferType(MethodDeclaration method)
    {
	tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
	String name = "weblogic.wtc.jatmi.Typed" + methodTuxedo.bufferType().toString();
	
	if(method.getParameters().size() == 1)
	{
	    Iterator iter = method.getParameters().iterator();
	    ParameterDeclaration param = (ParameterDeclaration) iter.next();
	    TypeMirror type = param.getType();
	    
	    if(type instanceof ReferenceType) 
	    {
		return checkForNamedBufferType(name, (ReferenceType) type, false);
	    }   	
	}
	
	return false;
	
    }
    
    /**
     * With isInterface set, only the direct superinterfaces of the type are compared with name,
     * never the type itself. Otherwise the type's own qualified name or its direct superclass must
     * match. Deeper ancestors are not searched, so a subclass of a subclass of the named class
     * returns false.
     */
    private boolean checkForNamedBufferType(String name, ReferenceType rtype, boolean isInterface)
    {
        if(isInterface && rtype instanceof DeclaredType)
        {
        	for(InterfaceType superType : ((DeclaredType)rtype).getSuperinterfaces())
        	{
        		if(superType.getDeclaration().getQualifiedName().equals(name))
        		{
        			return true;
        		}
        	}
        }
        else if(rtype instanceof DeclaredType && 
        		((DeclaredType)rtype).getDeclaration() != null)
        {
        	if(((DeclaredType)rtype).getDeclaration().getQualifiedName().equals(name))
        	{
        		return true;
        	}
        	else if(((DeclaredType)rtype).getDeclaration() instanceof ClassDeclaration &&
        			((ClassDeclaration)((DeclaredType)rtype).getDeclaration()).getSuperclass() != null &&
        			((ClassDeclaration)((DeclaredType)rtype).getDeclaration()).
        			getSuperclass().getDeclaration().getQualifiedName().equals(name))
        	{
        		return true;
        	}
        }
        return false;
    }
   
    /**
     * NONE allows no parameter, and CARRAY, STRING and XOCTET allow at most one. XML needs exactly
     * one parameter of an accepted type. The FML and VIEW families either take a jatmi typed
     * buffer as is or are mapped field by field.
     */
    private void checkBufferType(MethodDeclaration method, AnnotationProcessorEnvironment env)
    {
		tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
		boolean ret = false;
		
		switch(methodTuxedo.bufferType())
		{
		case NONE:
		    checkArgumentCount(ARGS_NONE, method, env);
		    break;
		case CARRAY:
		case STRING:
		case XOCTET:
		    checkArgumentCount(ARGS_ZERO_OR_ONE, method, env);
		    break;
		case FML:
		case FML32:
	      	// A single jatmi typed buffer parameter needs no field table; otherwise parameters are
	      	// mapped against the field tables, and FML32 is chosen from the buffer type.
	      	ret = checkForWTCBufferType(method);
		    
		    if(ret == false)
		    {
			TuxClassFMLValidate fieldTable = getFieldTable((methodTuxedo.bufferType() == BufferType.FML32), method, env);
      		validateFields(method, env, fieldTable, true);
	    	}
		    
		    break;
		case XML:
		    // A wrong count has already been reported, and the type check below relies on exactly
		    // one parameter.
		    if (!checkArgumentCount(ARGS_ONE, method, env)) 
		    {
		    	break;
		    }
		    
		    // The count check guarantees a single parameter, so the first element is it.
		    Iterator iter = method.getParameters().iterator();
		    ParameterDeclaration param = (ParameterDeclaration) iter.next();
		    TypeMirror type = param.getType();
		    if(type instanceof ReferenceType) 
		    {
		    	// Three types are accepted: String itself, a type directly implementing XmlObject,
		    	// or TypedXML or a direct subclass. Anything else gets an error that names the parameter.
		    	ret = checkForNamedBufferType("java.lang.String", (ReferenceType) type, false);
		    	if(ret == false) 
		    	{
		    		ret = checkForNamedBufferType("org.apache.xmlbeans.XmlObject", (ReferenceType) type, true);
		    	}
		    	if(ret == true)
		    	{
		    	    return;
		    	}
		    	ret = checkForNamedBufferType("weblogic.wtc.jatmi.TypedXML", (ReferenceType) type, false);
		   		if(ret == true)
		    	{
		    	    return;
		    	}
		    }
		    env.getMessager().printError(method.getPosition(), ValidationResources.getString("xml-description", param.getSimpleName())+
						 " " + ValidationResources.getString("xml-prescription"));
		    break;
		case VIEW:
		case VIEW32:
		case XCOMMON:
		case XCTYPE:
	      	// Handled like FML, except that parameters are mapped against the class named by
	      	// sendViewClass and the FML flag is false.
	      	ret = checkForWTCBufferType(method);
		    
		    if(ret == false)
		    {
      		TuxClassViewValidate viewTable = getViewTable(method, env);
      		validateFields(method, env, viewTable, false);
	    	}
		    
		    break;
		}
	
    }
    
	private void checkServiceName(MethodDeclaration method, AnnotationProcessorEnvironment env)
	{
   		tuxedo methodTuxedo = method.getAnnotation(tuxedo.class);
		// Only ONEWAY and SERVICE methods need a service name; QUEUE and other types return here
		// unchecked.
		if((methodTuxedo.serviceType() != ServiceType.ONEWAY) && 
		   (methodTuxedo.serviceType() != ServiceType.SERVICE))
		{
		    return;
		}

		if(methodTuxedo.serviceName().equals(""))
		{
		    env.getMessager().printError(method.getPosition(), ValidationResources.getString("missing-service-name-description") +
						 " " + ValidationResources.getString("missing-service-name-prescription"));
		}
	}
	
	/**
	 * Returns false only when the walk meets a class already on its path. Level 0 is the method's
	 * own return type, and each field step adds one.
	 */
	private boolean checkReturnType(MethodDeclaration method, AnnotationProcessorEnvironment env, TypeMirror retType, int level)
	{
        // Array dimensions are stripped first, so Foo[][] is checked as Foo.
        while(retType instanceof ReferenceType && retType instanceof ArrayType)
        {
		    retType = ((ArrayType)retType).getComponentType();
    	}

	    // Only class types are walked; primitives, interfaces and other types fall through to
	    // return true.
	    if(retType instanceof ReferenceType && retType instanceof ClassType)
        {
		String typeName = Primitives.typeNameToSignature(retType.toString());
		int typeCode = Primitives.getPrimitiveTypeCode(typeName);
		
        	// A type whose Primitives code is below 10 is accepted without looking at its fields.
        	if(typeCode < 10)
    		{
                	return true;
    		}
    		else
    		{
                	String name = retType.toString();
                    // A class that directly implements weblogic.wtc.jatmi.TypedBuffer is accepted
                    // as is.
                    if(retType instanceof DeclaredType)
        	    	{
        	    		for(InterfaceType superType : ((DeclaredType)retType).getSuperinterfaces())
        	    		{
        	    			if(superType.getDeclaration().getQualifiedName().equals("weblogic.wtc.jatmi.TypedBuffer"))
        	    			{
        	    				return true;
        	    			}
        	    		}
        	    	}
			// The visited set holds the classes on the path from the top-level call. At deeper
			// levels, a class name already in the set makes the check fail, and the failure is
			// reported once at level 0.
			if(level == 0)
			{
			    classSet = new HashSet();
			}
			else
			{
			    if(classSet.contains(name))
			    {
				return false;
			    }
			}
			classSet.add(name);
			
			boolean ret = true;
			
			// Each field's type is checked one level deeper, and the loop stops at the first
			// failure. For example, if A has a field of type B and B has a field of type A, A is
			// added at level 0, B at level 1, and A is found at level 2, so false returns through
			// both levels.
			for(FieldDeclaration field : ((DeclaredType)retType).getDeclaration().getFields())
			{
				TypeMirror type = field.getType();
				ret = checkReturnType(method, env, type, level + 1);
				if(ret == false)
				{
				    break;
				}
			}
			// Removing the name on the way out lets the same class appear in separate branches,
			// such as two fields of type B, without counting as a cycle.
			classSet.remove(name);

			if(level == 0 && ret == false)
			{
			    env.getMessager().printError(method.getPosition(), ValidationResources.getString("circular-class-description") +
						     " " + ValidationResources.getString("circular-class-prescription"));
			}
			
			return ret;
		    }
		}

		
		return true;
    }

   
}
