/*
 * Checked exception for backup failures that can carry an underlying Throwable.
 */
package jdbc;

public class BackupException extends  Exception
{
    private Throwable ex = null;

    public BackupException(String msg) 
    {
        super(msg);
    }
    
    public BackupException(String msg, Throwable ex) 
    {
        super(msg);
        this.ex = ex;
    }
 
    /**
     * Returns null when the one-argument constructor was used.
     */
    public Throwable getCause()
    {
        return this.ex;
    }

}
