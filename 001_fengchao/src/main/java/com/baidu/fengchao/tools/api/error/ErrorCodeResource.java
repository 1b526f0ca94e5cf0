/*
 * Looks up error messages by code in the drapimount_errorcode resource bundle, using English as
 * the fallback locale, and builds BaseResponseErrors objects that pair a code with its message,
 * content text and position. The int and language overloads all lead into getMessage(String,
 * Locale).
 */
package com.baidu.fengchao.tools.api.error;

import com.baidu.fengchao.sun.base.BaseResponseErrors;
import com.baidu.fengchao.sun.base.PositionDTO;

import java.util.Locale;
import java.util.ResourceBundle;

public class ErrorCodeResource {
	private static final String ERROR_CODE_FILE_NAME = "drapimount_errorcode";
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	//服务方方法调用错误
	public static final int INVALID_METHOD_SIGNATURE = 1;
    public static final int ERROR_DESERIALIZING_PARAMETERJSON = 2;
    public static final int SYSTEMERROR = 3;
    //drapi=》mount服务找不到
    public static final int CANNOT_FIND_SERVICE = 4;
    //drapi=》mount方法找不到
    public static final int CANNOT_FIND_METHOD = 5; 
    public static String getMessage(String key) {
		return getMessage(key, DEFAULT_LOCALE);
	}
    public static String getMessage(int key) {
		// The int code becomes its decimal text, so code 5 looks up key "5".
		return getMessage(key+"", DEFAULT_LOCALE);
	}
	public static String getMessage(int key,Locale locale) {
		return getMessage(key+"", locale);
	}

	public static String getMessage(String key, Locale locale) {
		ResourceBundle rb = null;
		// A null locale goes straight to English. If the lookup for a given locale throws, English
		// is tried once, and any failure there propagates to the caller.
		if (locale != null) {
			try {
				rb = ResourceBundle.getBundle(ERROR_CODE_FILE_NAME, locale);
			} catch (Exception e) {
				rb = ResourceBundle.getBundle(ERROR_CODE_FILE_NAME,
						DEFAULT_LOCALE);
			}
		} else {
			rb = ResourceBundle.getBundle(ERROR_CODE_FILE_NAME, DEFAULT_LOCALE);
		}
		// A key missing from the bundle yields null rather than an exception, so callers must
		// handle a null message.
		try {
			return rb.getString(key);
		} catch (Exception e) {

		}
		return null;
	}

	public static String getMessage(String key, String language) {
		// The argument is used as a bare language code such as "zh", with no country part.
		Locale locale = new Locale(language);
		return getMessage(key, locale);
	}

	/**
	 * 
	 * @param code
	 *            错误信息代码
	 * @param locale
	 *            所选语言
	 * @param contentMsg
	 *            具体错误信息，为null时置为空串
	 * @param dto
	 *            错误位置
	 * @return 错误信息对象
	 */
	public static BaseResponseErrors getResponseErrors(int code, Locale locale,
			String contentMsg, PositionDTO dto) {
		BaseResponseErrors errors = new BaseResponseErrors();
		errors.setCode(code);
		// The message is null when the code has no entry in the bundle; the content is never null.
		errors.setMessage(getMessage(code, locale));
		if (contentMsg != null) {
			errors.setContent(contentMsg);
		} else {
			errors.setContent("");
		}
		errors.setPosition(PositionDTO.getPositionDTO(dto));
		return errors;
	}
	public static void main(String[] args) {
		// Prints the lookup of key 701 under an unusual locale, which exercises the fallback path.
		System.out.println(ErrorCodeResource.getMessage("701",new Locale("ddd","dddd","")));
	}
}
