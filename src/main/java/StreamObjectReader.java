import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loader that reads four bytes followed by four ints from a stream; it keeps the four bytes.
 */
public final class StreamObjectReader
{

    public StreamObjectReader(DataInputStream stream) throws IOException
    {
        // readByte sign-extends, so each value is in the range -128 to 127. [0] is a column and
        // [1] a row.
        coords = new byte[4];
        coords[0] = stream.readByte();
        coords[1] = stream.readByte();
        coords[2] = stream.readByte();
        coords[3] = stream.readByte();
        int[] values = new int[4];
        // Reads two ints per pass and drops them. After the four bytes above, that is 20 bytes in
        // all.
        for(int index = 0; index < values.length; index += 2)
        {
            values[index] = stream.readInt();
            values[index + 1] = stream.readInt();
        }

    }

    final byte[] coords;
}
