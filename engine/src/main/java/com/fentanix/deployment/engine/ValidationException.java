package com.fentanix.deployment.engine;

/**
 * Validation exception class.
 *
 */
public class ValidationException extends DeploymentException {
	
	/**
	 * Callers tell failures apart with getExceptionType, since most constructors carry no message.
	 */
	public enum ExceptionType {
		OBJECT_EXISTS_IN_TARGET,
		OBJECT_NOT_NEWER,
		OBJECT_HAS_NO_DATELASTMODIFIED_PROPERTY,
		TARGET_OBJECT_HAS_INVALID_DATELASTMODIFIED,
		OBJECT_HAS_NOT_BEEN_MODIFIED,
		RELATED_OBJECT_NOT_IN_TARGET,
        RELATED_OBJECT_NOT_IN_TARGET_OR_IMPORT_DATA_SET,
        FAILURES_LIMIT_REACHED,
        OTHER,
        PROVIDE_OWN_ERROR_MSG,
        PROVIDE_OWN_WARN_MSG
	}
	
	/**
	 * Changing this value breaks deserialization of instances serialized with it.
	 */
	private static final long serialVersionUID = -3506706615178927056L;
	/**
	 * Any field the chosen constructor does not take stays null, and its getter then returns null.
	 */
	private ExceptionType type;
	private String offendingObjectID;
	private String offendingObjectName;
	private String offendingObjectType;
	private String relatedObjectID;
	private String relatedObjectName;
	private String relatedObjectType;
	private String relationship;
	
	/**
	 * Constructs a ValidationException of the specified type with no extra information set.
	 * 
	 * @param type
	 */
	public ValidationException(ExceptionType type) {
		// Neither a message nor a cause is set, so getMessage returns null and the type is the
		// only detail.
		super();
		
		this.type = type;
	}
	
	/**
	 * Constructs a ValidationException with the specified type and the basic
	 * information about the object that caused the exception.
	 * 
	 * @param type
	 * @param offendingObjectID
	 * @param offendingObjectName
	 * @param offendingObjectType
	 */
	public ValidationException(ExceptionType type, String offendingObjectID,
		String offendingObjectName, String offendingObjectType) {
		super();
		
		this.type = type;
		this.offendingObjectID = offendingObjectID;
		this.offendingObjectName = offendingObjectName;
		this.offendingObjectType = offendingObjectType;
	}

	/**
	 * Constructs a ValidationException with the specified type,
	 * a custom message, and the basic information about the object that
	 * caused the exception.
	 * 
	 * @param type
	 * @param message
	 * @param offendingObjectID
	 * @param offendingObjectName
	 * @param offendingObjectType
	 */
	public ValidationException(ExceptionType type, String message, String offendingObjectID,
		String offendingObjectName, String offendingObjectType) {
		// Only this constructor and the last one set a message, and only the last one sets a
		// cause.
		super(message);
		
		this.type = type;
		this.offendingObjectID = offendingObjectID;
		this.offendingObjectName = offendingObjectName;
		this.offendingObjectType = offendingObjectType;
	}
	
	/**
	 * Constructs a ValidationException with the specified type and the basic
	 * information about the object that caused the exception plus information
	 * about the related object that triggered the exception and what type
	 * of relationship the two objects had.
	 * 
	 * @param type
	 * @param offendingObjectID
	 * @param offendingObjectName
	 * @param offendingObjectType
	 * @param relatedObjectID
	 * @param relatedObjectName
	 * @param relatedObjectType
	 * @param relationship
	 */
	public ValidationException(ExceptionType type, String offendingObjectID,
		String offendingObjectName, String offendingObjectType,
		String relatedObjectID, String relatedObjectName, String relatedObjectType,
		String relationship) {
		super();
		
		this.type = type;
		this.offendingObjectID = offendingObjectID;
		this.offendingObjectName = offendingObjectName;
		this.offendingObjectType = offendingObjectType;
		this.relatedObjectID = relatedObjectID;
		this.relatedObjectName = relatedObjectName;
		this.relatedObjectType = relatedObjectType;
		this.relationship = relationship;
	}

    public ValidationException(ExceptionType type, String offendingObjectID, String offendingObjectName,
            String offendingObjectType, String relatedObjectID, String relatedObjectName, String relatedObjectType,
            String relationship, String message, Throwable cause) {
        super(message, cause);
        
        this.type = type;
        this.offendingObjectID = offendingObjectID;
        this.offendingObjectName = offendingObjectName;
        this.offendingObjectType = offendingObjectType;
        this.relatedObjectID = relatedObjectID;
        this.relatedObjectName = relatedObjectName;
        this.relatedObjectType = relatedObjectType;
        this.relationship = relationship;
	}
	
	/**
	 * No constructor checks the type, so this returns null if null was passed.
	 */
	public ExceptionType getExceptionType() {
		return this.type;
	}

	public String getOffendingObjectID() {
		return offendingObjectID;
	}

	public String getOffendingObjectName() {
		return offendingObjectName;
	}

	public String getOffendingObjectType() {
		return offendingObjectType;
	}

	public String getRelatedObjectID() {
		return relatedObjectID;
	}

	public String getRelatedObjectName() {
		return relatedObjectName;
	}

	public String getRelatedObjectType() {
		return relatedObjectType;
	}

	public String getRelationship() {
		return relationship;
	}
}
