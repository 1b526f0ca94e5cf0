package com.baidu.fengchao.sun.base;

/**
 * 基础对象说明: 字段PositionDTO.
 */
public class PositionDTO implements Cloneable {

	/** The Constant IDX_MIN. */
	private final static int IDX_MIN = -1;
	
	/** The Constant LEFT_BRACKET. */
	private final static String LEFT_BRACKET = "[";
	
	/** The Constant RIGHT_BRACKET. */
	private final static String RIGHT_BRACKET = "]";
	
	/** The Constant DECIMAL_POINT. */
	private final static String DECIMAL_POINT = ".";
	
	public static final String PARAMS = "_params";

	public static final String SYS = "_sys";
	
	public static final String USER = "_user";

	/** paramType. */
	private String paramType;
	
	/** paramObj. */
	private String paramObj;

	/** paramIdx. */
	private int paramIdx;

	/** field. */
	private String field;

	/** fieldIdx. */
	private int fieldIdx;

	/**
	 * Instantiates a new position dto.
	 * 
	 * @param paramType
	 */
	public PositionDTO(String paramType) {
		// Both indices start at IDX_MIN so nothing in brackets is printed until one is set.
		super();
		setParamType(paramType);
		this.paramObj = null;
		this.paramIdx = IDX_MIN;
		this.field = null;
		this.fieldIdx = IDX_MIN;
	}

	/**
	 * Instantiates a new position dto.
	 *
	 * @param paramType the param type
	 * @param paramObj the param obj
	 */
	public PositionDTO(String paramType, String paramObj) {
		super();
		setParamType(paramType);
		this.paramObj = paramObj;
		this.paramIdx = IDX_MIN;
		this.field = null;
		this.fieldIdx = IDX_MIN;
	}

	/**
	 * Instantiates a new position dto.
	 * 
	 * @param paramType
	 * @param paramObj
	 *            the param obj
	 * @param paramIdx
	 *            the param idx
	 */
	public PositionDTO(String paramType, String paramObj, int paramIdx) {
		super();
		setParamType(paramType);
		this.paramObj = paramObj;
		this.paramIdx = paramIdx;
		this.field = null;
		this.fieldIdx = IDX_MIN;
	}

	/**
	 * Instantiates a new position dto.
	 * 
	 * @param paramType
	 * @param paramObj
	 *            the param obj
	 * @param paramIdx
	 *            the param idx
	 * @param field
	 *            the field
	 */
	public PositionDTO(String paramType, String paramObj, int paramIdx, String field) {
		super();
		setParamType(paramType);
		this.paramObj = paramObj;
		this.paramIdx = paramIdx;
		this.field = field;
		this.fieldIdx = IDX_MIN;
	}

	/**
	 * Instantiates a new position dto.
	 * 
	 * @param paramType
	 * @param paramObj
	 *            the param obj
	 * @param paramIdx
	 *            the param idx
	 * @param field
	 *            the field
	 * @param fieldIdx
	 *            the field idx
	 */
	public PositionDTO(String paramType, String paramObj, int paramIdx, String field, int fieldIdx) {
		super();
		setParamType(paramType);
		this.paramObj = paramObj;
		this.paramIdx = paramIdx;
		this.field = field;
		this.fieldIdx = fieldIdx;
	}

	/**
	 * Instantiates a new position dto.
	 */
	public PositionDTO() {
		// Both indices stay 0 here, so a later setParamObj or setField alone prints "[0]".
		super();
	}

	/**
	 * Sets the param type.
	 * 
	 * @param paramType
	 */
	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	/**
	 * Gets the param type.
	 * 
	 * @return
	 */
	public String getParamType() {
		return paramType;
	}

	/**
	 * Gets the param obj.
	 *
	 * @return the param obj
	 */
	public String getParamObj() {
		return paramObj;
	}

	/**
	 * Sets the param obj.
	 *
	 * @param paramObj the new param obj
	 */
	public void setParamObj(String paramObj) {
		this.paramObj = paramObj;
	}

	/**
	 * Gets the param idx.
	 *
	 * @return the param idx
	 */
	public int getParamIdx() {
		return paramIdx;
	}

	/**
	 * Sets the param idx.
	 *
	 * @param paramIdx the new param idx
	 */
	public void setParamIdx(int paramIdx) {
		this.paramIdx = paramIdx;
	}

	/**
	 * Gets the field.
	 *
	 * @return the field
	 */
	public String getField() {
		return field;
	}

	/**
	 * Sets the field.
	 *
	 * @param field the new field
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Gets the field idx.
	 * 
	 * @return the field idx
	 */
	public int getFieldIdx() {
		return fieldIdx;
	}

	/**
	 * Sets the field idx.
	 * 
	 * @param fieldIdx
	 *            the field idx
	 */
	public void setFieldIdx(int fieldIdx) {
		this.fieldIdx = fieldIdx;
	}
	
	/**
	 * Builds the params.
	 *
	 * @param dto the dto
	 * @return the string
	 */
	private static String buildParams(PositionDTO dto) {
		// Gives "" for a null dto, though getPositionDTO reads dto.getParamType() before this is
		// reached.
		if (dto == null) {
			return "";
		}
		// Builds the path after the type prefix: paramObj "a", paramIdx 123, field "v", fieldIdx
		// 22 gives ".a[123].v[22]".
		StringBuilder sb = new StringBuilder();
		if (dto.getParamObj() != null) {
			sb.append(DECIMAL_POINT);
			sb.append(dto.getParamObj());
			// An index is shown only when above IDX_MIN (-1); 0 is a real index and prints as [0].
			if (dto.getParamIdx() > IDX_MIN) {
				sb.append(LEFT_BRACKET);
				sb.append(dto.getParamIdx());
				sb.append(RIGHT_BRACKET);
			}
		}
		// A field is added even with no paramObj: only field "v" gives ".v".
		if (dto.getField() != null) {
			sb.append(DECIMAL_POINT);
			sb.append(dto.getField());
			if (dto.getFieldIdx() > IDX_MIN) {
				sb.append(LEFT_BRACKET);
				sb.append(dto.getFieldIdx());
				sb.append(RIGHT_BRACKET);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Gets the pos.
	 * 
	 * @param dto
	 * @return the pos
	 */
	private static String getPositionDTOInner(PositionDTO dto, String type) {
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		sb.append(buildParams(dto));
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return getPositionDTO(this);
	}

	/**
	 * Gets the position dto.
	 * 
	 * @param dto
	 *            the dto
	 * @return the position dto
	 */
	public static String getPositionDTO(PositionDTO dto) {
		// A null paramType falls back to "_params", so new PositionDTO(null, "a") prints
		// "_params.a".
		return getPositionDTOInner(dto, dto.getParamType() == null? PARAMS : dto.getParamType());
	}

	/**
	 * After the changes dto prints "_params.dddddd[4].v[22]" and the clone still prints
	 * "_params.a[123].v[22]".
	 */
	public static void main(String[] args) {
		PositionDTO dto = new PositionDTO("_params", "a", 123, "v", 22);
		try {
			PositionDTO dto2 = dto.clone();
			dto.setParamObj("dddddd");
			dto.setParamIdx(4);
			System.out.println(dto);
			System.out.println(dto2);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public PositionDTO clone() throws CloneNotSupportedException {
		// A shallow copy is enough: every field is a String or an int, so changing the copy's
		// fields leaves the source's fields unchanged.
		return (PositionDTO) super.clone();
	}
	
}
