import java.util.TimerTask;

/**
 * Runs on the Timer thread and hands back the page index fixed when it was scheduled.
 */
class PageTimerTask extends TimerTask {

    private MainCanvas canvas;
    private short pageIndex;

    public PageTimerTask(MainCanvas canvas, short pageIndex_) {
        this.canvas = canvas;
        pageIndex = pageIndex_;
    }

    public void run() {
        canvas.onTimerTick(pageIndex);

    }
}
