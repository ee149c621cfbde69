import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loader that reads four bytes followed by four ints from a stream.
 */
public final class StreamObjectReader
{

    public StreamObjectReader(DataInputStream stream) throws IOException
    {
        // readByte sign-extends, so each value is in the range -128 to 127.
        int[] buffer = new int[4];
        buffer[0] = stream.readByte();
        buffer[1] = stream.readByte();
        buffer[2] = stream.readByte();
        buffer[3] = stream.readByte();
        int[] values = new int[4];
        // Reads two ints per pass. After the four bytes above, that is 20 bytes in all.
        for(int index = 0; index < values.length; index += 2)
        {
            values[index] = stream.readInt();
            values[index + 1] = stream.readInt();
        }

    }
}
