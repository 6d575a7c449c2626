package app.render;

import com.ixledex.threading.Task;

/**
 * Task that retargets one sampled time: times[index] is the source time, and the output frame is
 * index - offset. For example, index 12 with offset 10 writes frame 2. It returns TRUE after the
 * frame is written.
 */
public final class Retargeter$1
  extends Task {
  private final float[] val$times;
  private final int val$index;
  private final int val$offset;
  private Retargeter this$0;

  @Override
  public final Object process() throws Throwable {
    float t = this.val$times[this.val$index];
    this.this$0.retargetFrame(this.val$index - this.val$offset, t);
    return Boolean.TRUE;
  }

  public Retargeter$1(Retargeter this$0, float[] val$times, int val$index, int val$offset) {
    this.this$0 = this$0;
    this.val$times = val$times;
    this.val$index = val$index;
    this.val$offset = val$offset;
  }
}
