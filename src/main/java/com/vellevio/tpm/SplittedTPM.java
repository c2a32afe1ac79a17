package com.vellevio.tpm;

import com.vellevio.android.utilslibrary.logging.Logz;

/**
 * Splits a byte array around the first occurrence of a fixed text tag. Bytes before the tag go to
 * beforeSignature and bytes after it go to afterSignature; the tag itself is dropped. The tag is
 * found with the Knuth-Morris-Pratt search in indexOf, backed by computePrefixTable. If the tag is
 * absent, beforeSignature is the input array itself and afterSignature is null.
 */
class SplittedTPM {
	final byte[] beforeSignature;
	final byte[] afterSignature;

	private static final String signatureTag = "TPM.Signature.Offset.RSA/PKCS#1=";
	
	public SplittedTPM(byte[] src) {
		int indexOf = indexOf(src, signatureTag.getBytes());
		if (indexOf == -1) {
			Logz.logDebug(signatureTag, "tag not found");
			beforeSignature = src;
			afterSignature = null;
			return;
		}
	
		// The tag is plain ASCII, so its char length equals its byte length.
		int signatureOffset = indexOf + signatureTag.length();
		afterSignature = new byte[src.length - signatureOffset];
		beforeSignature = new byte[indexOf];   
		
		System.arraycopy(src, 0, beforeSignature, 0, beforeSignature.length);
		System.arraycopy(src, signatureOffset, afterSignature, 0, afterSignature.length);
	}

	// Knuth-Morris-Pratt search for pattern in text
	public int indexOf(byte[] text, byte[] pattern) {

		int[] prefixTable = computePrefixTable(pattern);
		if (text.length == 0)
			return -1;

		int q = 0;
		int i;

		for (i = 0; i < text.length; i++) {

			// On a mismatch, q falls back to the longest matched prefix that is also a suffix, so
			// no text byte is read twice.
			while (q > 0 && pattern[q] != text[i])
				q = prefixTable[q - 1];

			if (pattern[q] == text[i])
				q = q + 1;

			if (q == pattern.length)
				return i - pattern.length + 1;
		}

		return -1;
	}

	private int[] computePrefixTable(byte[] pattern) {
		int[] prefixTable = new int[pattern.length];
		int prefixIndex = 0;
		int suffixIndex = 1;

		while (suffixIndex < pattern.length) {

			while (prefixIndex > 0 && pattern[prefixIndex] != pattern[suffixIndex])
				prefixIndex = prefixTable[prefixIndex - 1];

			if (pattern[prefixIndex] == pattern[suffixIndex])
				prefixIndex = prefixIndex + 1;

			// prefixTable[k] is the length of the longest proper prefix of pattern[0..k] that is
			// also its suffix. For "ABAB" the table is [0, 0, 1, 2].
			prefixTable[suffixIndex] = prefixIndex;
			suffixIndex = suffixIndex + 1;
		}

		return prefixTable;

	}	   
}
