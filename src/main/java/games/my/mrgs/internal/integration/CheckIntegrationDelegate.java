/*
 * Receives the transfer manager's callback for the integration-check request and completes a
 * pending check. On either outcome it records the result in the shared MRGSIntegrationCheck and
 * unregisters itself from the service under the request's action. It then builds the report from
 * the stored params, logs it and passes it to the optional consumer. On success it also parses the
 * JSON response, stores the server result and forwards it to the modules manager.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Receiving result of integration check.
 */
public final class CheckIntegrationDelegate implements MRGSTransferManager.MRGSTransferManagerDelegate
{
    @NonNull public final MRGSIntegrationCheck integrationCheck;
    @NonNull public final MRGSModulesManager manager;
    @NonNull public final MRGServiceParams params;
    @Nullable public final Consumer<MRGSIntegrationCheckResult> consumer;

    public CheckIntegrationDelegate(@NonNull final MRGSIntegrationCheck integrationCheck, @NonNull final MRGSModulesManager manager, @NonNull final MRGServiceParams params, @Nullable final Consumer<MRGSIntegrationCheckResult> consumer)
    {
        this.integrationCheck = integrationCheck;
        this.manager = manager;
        this.params = params;
        this.consumer = consumer;
    }

    /**
     * The fail reason is stored but the completion flag stays unset, so a later checkIntegration
     * call sends a new request instead of reusing this outcome.
     */
    @Override
    public final void uploadFailed(@Nullable final MRGSMap userInfoParam, @NonNull final String errorDescription, @Nullable MRGSMap errorInfo)
    {
        integrationCheck.setNetworkRequestFailReason(errorDescription);
        ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate(CheckIntegrationRequest.ACTION, this);

        final MRGSIntegrationCheckResult result = integrationCheck.getCheckIntegrationResult(params);
        MRGSLog.d(result.getCheckResult());
        if (consumer != null)
        {
            consumer.accept(result);
        }
    }

    @Override
    public final void uploadFinished(@NonNull final String responseStringValue, @Nullable final MRGSMap errorInfo)
    {
        // Both flags are set before parsing, so even an unusable body counts as a completed,
        // successful request, and later checks build the report without asking again.
        integrationCheck.networkRequestCompletedSuccessfully();
        integrationCheck.mIntegrationCheckNetworkRequestCompleted = true;
        ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate(CheckIntegrationRequest.ACTION, this);

        final MRGSMap responseMap = MRGSJson.mapWithString(responseStringValue);

        // When mapWithString gives null, mIntegrationResult stays unset and nothing is logged; the
        // report then carries the check-request-failed recommendation.
        if (responseMap != null)
        {
            final Object response = responseMap.get("response");
            if (response instanceof MRGSMap)
            {
                integrationCheck.mIntegrationResult = CheckIntegrationResult.fromMap((MRGSMap) response);
                manager.onIntegrationResult(integrationCheck.mIntegrationResult);
            }
            else
            {
                MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + responseStringValue);
            }
        }

        final MRGSIntegrationCheckResult result = integrationCheck.getCheckIntegrationResult(params);
        MRGSLog.d(result.getCheckResult());
        if (consumer != null)
        {
            consumer.accept(result);
        }
    }
}
