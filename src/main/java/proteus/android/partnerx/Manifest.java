package proteus.android.partnerx;

/**
 * Place holder class for the manifest permissions needed for this application.
 */
public final class Manifest {

  /**
   * Place holder class for the permissions declared by this application.
   */
  public static final class permission {

    /**
     * Permission for C2D messaging.
     */
    public static final String C2D_MESSAGE = "proteus.android.partnerx.permission.C2D_MESSAGE";
  }
}
