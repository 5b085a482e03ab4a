package com.torvovio.vario.dongle.messaging;

/**
* This class will contain static utility methods to convert bytes of data to
* just about any type of data
*/
public class ByteConverter {

    /**
     * Convert one byte to a single int.  The byte is read as unsigned.
     * [0xff] -->  255
     * [0x80] -->  128
     * [0x7f] -->  127
     * @param bytes Bytes of data (i.e. byte[] data)
     * @param start location for first bytes
     * @return single integer that has been created from one byte of data
     */
    public static final int oneByteToInt( final byte[] bytes, final int start){
        int i = 0;

        // Masking with 0xff stops sign extension, so 0x80 gives 128 instead of -128.
        i |= ((int)bytes[start]&0xff);

        return i;
    } // End of oneByteToInt

    /**
    * Convert two bytes to a single int, big endian, each byte read as unsigned.
    * @param bytes Bytes of data (i.e. byte[] data)
    * @param start location for first bytes
    * @return single integer that has been created from two bytes of data
    */
   public static final int twoBytesToInt( final byte[] bytes, final int start){
        int i = 0;
       
        // bytes[start] is the high byte. For example, {0x01, 0x02} gives 258. Needs start+1 within
        // the array.
        i |= ((int)bytes[start]&0xff);
        i <<= 8;
        i |= ((int)bytes[start+1]&0xff);
       
        return i;
   } // End of twoBytesToInt 

    /**
    * Convert four bytes to a single long, big endian, each byte read as unsigned.
    * @param bytes Bytes of data (i.e. byte[] data)
    * @param start location for first bytes
    * @return single long that has been created from four bytes of data
    */
   public static final long fourBytesToLong( final byte[] bytes, final int start){
        long i = 0;
       
        // Built in a long so that values at or above 0x80000000 stay positive. For example,
        // {0xFF,0,0,0} gives 4278190080.
        i |= ((long)bytes[start]&0xff);
        i <<= 8;
        i |= ((long)bytes[start+1]&0xff);
        i <<= 8;
        i |= ((long)bytes[start+2]&0xff);
        i <<= 8;
        i |= ((long)bytes[start+3]&0xff);
       
        return i;
   } // End of fourBytesToLong

} // End of class ByteConverter
