package Zenrovik;

/**
 * The contents of this class are used to perform an
 * MD5 Message Digest.
 *
 */
final class Md5Context 
{    
    /**
     * Input buffer.
     */
    byte[] buffer;
    /**
     * Message length (in bits)
     */
    long bitCount;
    /**
     * Current state of the MD5 digest operation.
     */
    int[] state;
    
    public Md5Context()
    {
        buffer = new byte[64];
        bitCount = 0; /* The message is zero bits long, at first. */
        state = new int[4];
        // These are the standard MD5 initial chaining values; the buffer holds one 64-byte block.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }
    
    /**
     * Values are copied into the fresh arrays made by this(), so the two contexts can go on
     * hashing independently.
     */
    public Md5Context(Md5Context cpy)
    {
        this();
        
        /* Duplicate the fields of the seed structure */
        for (int i = 0; i < buffer.length; i++) buffer[i] = cpy.buffer[i];
        for (int i = 0; i < state.length; i++) state[i] = cpy.state[i];
        bitCount = cpy.bitCount;
    }
}
