/*
 * Defines the HMS task call behind the system integrity check and sends "{}" as its request body.
 * doExecute turns the response into the task outcome. A nonzero error code fails the task with an
 * ApiException built from that code and reason. Otherwise the payload text becomes the Boolean
 * result.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.internal.HmsClient;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.common.internal.TaskApiCall;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.log.HMSLog;

/**
 * OS integrity detection implementation
 *
 */
final class SysIntegrityTaskApiCall extends TaskApiCall<HmsClient, Boolean> {
	private static final String TAG = SysIntegrityTaskApiCall.class.getName();

	SysIntegrityTaskApiCall(String apiName, String transactionId) {
		super(apiName, "{}", transactionId);
	}

	@Override
	@Deprecated
	public int getMinApkVersion() {
		return 40000100;
	}

	@Override
	public int getApiLevel() {
		return 500;
	}

	@Override
	protected void doExecute(HmsClient client, ResponseErrorCode responseErrorCode, String payload, TaskCompletionSource<Boolean> taskCompletionSource) {
		HMSLog.i(TAG, "doExecute. statusCode=" + responseErrorCode.getStatusCode() + "|ErrorCode="
				+ responseErrorCode.getErrorCode() + "| ErrorReason=" + responseErrorCode.getErrorReason());

		// Only the error code decides failure; the status code is logged but never checked.
		if (responseErrorCode.getErrorCode() != 0) {
			taskCompletionSource.setException(
					new ApiException(new Status(responseErrorCode.getErrorCode(), responseErrorCode.getErrorReason())));
			HMSLog.e(TAG, "doExecute error. statusCode= " + responseErrorCode.getStatusCode() + "|ErrorCode="
					+ responseErrorCode.getErrorCode() + "|ErrorReason=" + responseErrorCode.getErrorReason());
			return;
		}

		// parseBoolean gives true only for "true" in any letter case. Null or any other text gives
		// false, which reads as a failed check rather than an error.
		taskCompletionSource.setResult(Boolean.parseBoolean(payload));
	}
}
