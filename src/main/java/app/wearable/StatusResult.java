package app.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.e_2;

/**
 * Immutable result pairing a Status with an int code.
 */
public final class StatusResult
  implements e_2.b_2
{
  private final Status status;
  private final int statusCode;
  
  public StatusResult(Status s, int i)
  {
    this.status = s;
    this.statusCode = i;
  }
  
  @Override
  public final Status B()
  {
    return this.status;
  }
  
  /**
   * Returns the int passed to the constructor, kept separate from the status.
   */
  @Override
  public final int I()
  {
    return this.statusCode;
  }
}
