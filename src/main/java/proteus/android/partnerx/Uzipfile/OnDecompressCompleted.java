package proteus.android.partnerx.Uzipfile;

/**
 * Told on the main thread when a {@link Decompress} task has finished unpacking.
 */
public interface OnDecompressCompleted {

    void OnDecompressCompleted();
}
