package bd.nexus.msbam;

/**
 * Unchecked, so a BAM/CRAM read that cannot complete carries its message up to the caller.
 */
public class MsBamCompletionException extends RuntimeException
{
    public MsBamCompletionException(String message)
    {
        super(message);
    }
}
