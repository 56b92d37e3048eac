/*
 * Runnable that shows the GUI through ScreenUtil.initAndShowGUI on the given root window; PosApps
 * queues it on the Swing event thread.
 */
package uk.co.gallenix;

import java.awt.Window;

import uk.co.gallenix.common.ScreenUtil;

final class ScreenInitTask implements Runnable {
    private ScreenUtil screenUtil;
    private Window rootWindow;

    ScreenInitTask (PosApps posApps, ScreenUtil screenUtil,Window rootWindow){
        this.screenUtil = screenUtil;
        this.rootWindow = rootWindow;
    }

    @Override
    public final void run() {
        screenUtil.initAndShowGUI(rootWindow);
    }
}
