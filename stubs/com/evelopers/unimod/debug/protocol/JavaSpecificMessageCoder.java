// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.debug.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes a message as Java's DataOutput.writeUTF does: its length in two bytes, then its
 * characters in modified UTF-8, so that DataInput.readUTF reads it back.
 */
public class JavaSpecificMessageCoder {

    public byte[] encode(String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(message);
        return bytes.toByteArray();
    }
}
