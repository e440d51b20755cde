/*
 * Turns an eight-entry owner key and a 32-bit challenge into the eight-byte answer sequence. The
 * key's first four bytes form C and its last four form K, both little-endian. The challenge's high
 * 16 bits give how many times K is stepped, and its low 16 bits how many times C is stepped, with
 * rotateKey as the single step; the results are split back into bytes in the same order. DEBUG
 * only gates verbose logging.
 */
package us.nortera.android.sdk;

/**
 * Computes the authentication response sequence for a Die challenge.
 */
class SequenceGenerator {
	private static boolean DEBUG = false;
		
	/**
	 * One step shifts left by one and, when the bit shifted out was set, XORs with 0xD0000001.
	 * Example: 0x40000000 becomes 0x80000000, while 0x80000000 shifts to 0 and then becomes
	 * 0xD0000001.
	 */
	private static int rotateKey(int K) {
		if((K & 0x80000000) != 0) {
			K = (K << 1) ^ 0xD0000001;
		} else {
			K = K << 1;
		}
		
		return K;
	}
	
	/**
	 * ownerKey needs at least eight entries; any beyond the eighth are ignored.
	 */
	static int[] encryptChallenge(int[] ownerKey, int challenge) {
		int[] outSequence = new int[8];
        
		// copy the first eight key bytes
        for(int i = 0 ; i < outSequence.length ; i++) {
        	// Values are copied as given and masked to 0..255 below, so an entry of -1 counts as
        	// 0xFF and the shifts that follow do not spread sign bits.
        	outSequence[i] = ownerKey[i];
        }
        
        // mask to unsigned byte values
        outSequence[0] &= 0xFF;
        outSequence[1] &= 0xFF;
        outSequence[2] &= 0xFF;
        outSequence[3] &= 0xFF;
        outSequence[4] &= 0xFF;
        outSequence[5] &= 0xFF;
        outSequence[6] &= 0xFF;
        outSequence[7] &= 0xFF;
        
        // assemble integers in correct order
        int K = (outSequence[7] << 24 | outSequence[6] << 16 | outSequence[5] << 8 | outSequence[4]);
        if (DEBUG) { DebugLog.logVerbose("CK K=", Integer.toHexString(K)); }
        int C = (outSequence[3] << 24 | outSequence[2] << 16 | outSequence[1] << 8 | outSequence[0]);
        if (DEBUG) { DebugLog.logVerbose("CK C=", Integer.toHexString(C)); }
        
        // rotate K by the high half of the challenge and C by the low half
        if (DEBUG) { DebugLog.logVerbose("CK CHALLENGE BEFORE=", Integer.toHexString(challenge)); }
        if (DEBUG) { DebugLog.logVerbose("CK CHALLENGE BEZ ZNAKU =", Integer.toHexString(challenge & 0xFFFF)); }
        if (DEBUG) { DebugLog.logVerbose("CK CHALLENGE BEZ ZNAKU >>16 =", Integer.toHexString((challenge & 0xFFFF0000) >> 16)); }
        // The unsigned shift keeps the count in 0..65535; for example, challenge 0x00020003 steps
        // K twice and C three times.
        int rotations = (challenge & 0xFFFF0000) >>> 16;
        for (int i = 0; i < rotations; i++) {
        	K = rotateKey(K);
        }
        if (DEBUG) { DebugLog.logVerbose("CK K2=", Integer.toHexString(K)); }
    
        rotations = challenge & 0x0000FFFF;
        for (int i = 0; i < rotations; i++) {
        	C = rotateKey(C);
        }
        // The bytes are written back little-endian, C into entries 0..3 and K into 4..7, each
        // masked to 0..255.
        if (DEBUG) { DebugLog.logVerbose("CK C2=", Integer.toHexString(C)); }
        
        // disassemble integers back to bytes for later on transfer
        outSequence[0] = C      & 0xFF;
        outSequence[1] = (C >> 8 ) & 0xFF;
        outSequence[2] = (C >> 16 ) & 0xFF;
        outSequence[3] = (C >> 24) & 0xFF;

        outSequence[4] = K      & 0xFF;
        outSequence[5] = (K >> 8 ) & 0xFF;
        outSequence[6] = (K >> 16 ) & 0xFF;
        outSequence[7] = (K >> 24) & 0xFF;

        if (DEBUG) { DebugLog.logVerbose("CK OUT 0:" , Integer.toHexString(outSequence[0])); }
        if (DEBUG) { DebugLog.logVerbose("CK OUT 1:" , Integer.toHexString(outSequence[1])); }
        if (DEBUG) { DebugLog.logVerbose("CK OUT 2:" , Integer.toHexString(outSequence[2])); }
        if (DEBUG) { DebugLog.logVerbose("CK OUT 3:" , Integer.toHexString(outSequence[3])); }
        if (DEBUG) { DebugLog.logVerbose("CK OUT 4:" , Integer.toHexString(outSequence[4])); }
        if (DEBUG) { DebugLog.logVerbose("CK OUT 5:" , Integer.toHexString(outSequence[5])); }
        if (DEBUG) { DebugLog.logVerbose("CK OUT 6:" , Integer.toHexString(outSequence[6])); }
        if (DEBUG) { DebugLog.logVerbose("CK OUT 7:" , Integer.toHexString(outSequence[7])); }
        
        // A new array is returned on each call, and ownerKey is left unchanged.
        return outSequence;
	}
}
