/*
 * Wraps end-user transaction data as a REST result under the root element "endUser". The
 * no-argument constructor is there for JAXB.
 */
package com.torrenex.shared.result;

import com.torrenex.data.transactions.EndUserData;
import com.torrenex.shared.result.base.ApiResult;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "endUser")
public class EndUserResult extends ApiResult {
	private EndUserData endUser;

	EndUserResult() {
	}

	public EndUserResult(EndUserData endUser) {
		this.endUser = endUser;
	}
}
