/*
 * Operations a printer client offers to UI code: reading the latest notification and camera frame,
 * and sending the commands that drive printing, filament handling, camera streaming and the setup
 * steps.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.graphics.Bitmap;

import com.quadanor.api.printing.model.PrinterNotification;

public interface PrinterClientInterface {

    PrinterNotification getLatestPrinterNotification();
    void sendContinueProcessCommand();
    void sendCancelCommand(int id);
    void sendAcknowledgeCompleteCommand();
    void sendLoadFilamentCommand();
    void sendBuildPlateClearedCommand();
    void sendAcknowledgeErrorCommand();
    void sendPrintAgainCommand();
    Bitmap getLatestCameraBitmap();
    Context getContext();
    void sendCancelFilament();
    void sendRequestCameraStart();
    void sendRequestCameraStop();
    /**
     * Pairs with getLatestCameraBitmap, which returns the last frame set here.
     */
    void setLatestCameraBitmap(Bitmap bitmap);
    void startSetupProcess();
    void sendSkip();
    void sendRetry();
    void sendBack();
}
