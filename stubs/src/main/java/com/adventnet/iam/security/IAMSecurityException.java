// Stand-in for com.adventnet.iam.security.IAMSecurityException of the security filter library:
// the errors the security filter found in a request (SecurityFilter stores it under the request
// attribute named by this class).
package com.adventnet.iam.security;

import java.util.ArrayList;

public class IAMSecurityException extends RuntimeException {

	private ArrayList<ErrorInfo> errorsList = new ArrayList<ErrorInfo>();
	private String referrer;

	public IAMSecurityException(String referrer) {
		this.referrer = referrer;
	}

	public void addError(ErrorInfo error) {
		errorsList.add(error);
	}

	public ArrayList<ErrorInfo> getErrorsList() {
		return errorsList;
	}

	public String getErrorCode() {
		return errorsList.isEmpty() ? null : errorsList.get(0).getErrorCode();
	}

	public String getReferrer() {
		return referrer;
	}

	@Override
	public String getMessage() {
		return String.valueOf(errorsList);
	}

	public static class ErrorInfo {

		private String errorCode;
		private String parameterName;
		private ParameterRule parameterRule;
		private String referrer;
		private int noOfOccurance;
		private AccessInfoLock accessInfoLock;

		public ErrorInfo(String errorCode, String parameterName, ParameterRule parameterRule, int noOfOccurance, String referrer) {
			this.errorCode = errorCode;
			this.parameterName = parameterName;
			this.parameterRule = parameterRule;
			this.noOfOccurance = noOfOccurance;
			this.referrer = referrer;
		}

		public String getErrorCode() {
			return errorCode;
		}

		public String getParameterName() {
			return parameterName;
		}

		public ParameterRule getParameterRule() {
			return parameterRule;
		}

		public ParameterRule getEmbedParameterRule() {
			return null;
		}

		public int getNoOfOccurance() {
			return noOfOccurance;
		}

		public String getReferrer() {
			return referrer;
		}

		public AccessInfoLock getAccessInfoLock() {
			return accessInfoLock;
		}

		@Override
		public String toString() {
			return errorCode + ":" + parameterName;
		}
	}
}
