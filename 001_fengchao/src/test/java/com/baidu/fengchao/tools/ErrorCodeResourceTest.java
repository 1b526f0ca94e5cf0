/*
 * Checks how ErrorCodeResource builds BaseResponseErrors from a code, a locale, content and a
 * position. The message is the same English text under Locale.CHINA or a null locale, null content
 * becomes an empty string, positions render as paths like _params.a[1].v[2], and an unknown code
 * such as 99 gives a null message.
 */
package com.baidu.fengchao.tools;

import static org.junit.Assert.*;

import com.baidu.fengchao.sun.base.BaseResponseErrors;
import com.baidu.fengchao.sun.base.PositionDTO;
import com.baidu.fengchao.tools.api.error.ErrorCodeResource;

import java.util.Locale;

import org.junit.Test;

public class ErrorCodeResourceTest {

	@Test
	public void responseErrorsCarryMessageAndPosition() {
		BaseResponseErrors e = ErrorCodeResource.getResponseErrors(ErrorCodeResource.CANNOT_FIND_METHOD,
				Locale.CHINA, null, new PositionDTO(PositionDTO.PARAMS, "a", 1, "v", 2));
		assertEquals(5, e.getCode());
		assertEquals("Cannot find method", e.getMessage());
		assertEquals("", e.getContent());
		assertEquals("_params.a[1].v[2]", e.getPosition());
		e = ErrorCodeResource.getResponseErrors(1, null, "bad", new PositionDTO(PositionDTO.USER));
		assertEquals("Invalid method signature", e.getMessage());
		assertEquals("bad", e.getContent());
		assertEquals("_user", e.getPosition());
		assertNull(ErrorCodeResource.getResponseErrors(99, Locale.ENGLISH, "", new PositionDTO()).getMessage());
	}
}
