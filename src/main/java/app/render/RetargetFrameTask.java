/*
 * Runs one retargeting frame as a threaded task, taking its time from times[index].
 */
package app.render;

import com.ixledex.threading.Task;

public final class RetargetFrameTask
  extends Task {
  private final float[] times;
  private final int index;
  private final int offset;
  private Retargeter retargeter;

  @Override
  public final Object process() throws Throwable {
    float t = this.times[this.index];
    // Times are read at index but frames are numbered from offset: index 5 with offset 2 retargets
    // frame 3 at times[5].
    this.retargeter.retargetFrame(this.index - this.offset, t);
    return Boolean.TRUE;
  }

  public RetargetFrameTask(Retargeter retargeter, float[] times, int index, int offset) {
    this.retargeter = retargeter;
    this.times = times;
    this.index = index;
    this.offset = offset;
  }
}
