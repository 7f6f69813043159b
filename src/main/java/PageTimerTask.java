import java.util.TimerTask;

/**
 * Runs on the Timer thread and hands back the task number fixed when it was scheduled.
 */
class PageTimerTask extends TimerTask {

    private MainCanvas canvas;
    private short task;

    public PageTimerTask(MainCanvas canvas, short task) {
        this.canvas = canvas;
        this.task = task;
    }

    public void run() {
        canvas.onTimerTick(task);

    }
}
