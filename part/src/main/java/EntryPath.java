public final class EntryPath
{
    private byte[] bytes;
    private String path;
    public int spare1,spare2,spare3,spare4,spare5, spare6;
    public int length;
    public short flags;
       
    /**
     * Changes the caller's array in place.
     */
    public final void setBytes(byte[] b)
    {
        // if the path contains backslashes, replace them with forward slashes
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '\\') {
                b[i] = '/';
            }
        }
        length = b.length;
        bytes = b;
        // Decoded with the platform's default charset.
        path = new String(b);
    }
    
    public final byte [] getBytes()
    {
        return bytes;
    }
    
    public final boolean isDirectory()
    {
        // A path is a directory only when it ends in a slash.
        return path.endsWith("/");
    }
    
    public final String toString()
    {
        return path;
    }
    
    public EntryPath(String s)
    {
        // With null, bytes and path stay null and length stays 0.
        bytes = null;
        if (s != null) {
            // if the path contains backslashes, replace them with forward slashes
            s = s.replace('\\', '/');
            path=s;
            bytes = s.getBytes();
            length = bytes.length;
        }
    }
}
