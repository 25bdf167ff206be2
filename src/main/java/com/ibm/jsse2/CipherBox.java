/*
 * Encrypts and decrypts record payloads in place, over either byte arrays or ByteBuffers, for one
 * direction of a connection. The create factory either returns the shared do-nothing box or builds
 * a box whose Cipher is initialised once. For block ciphers, encryption adds padding and, for
 * TLS11 or later, a random explicit IV block; decryption checks and strips both. When isGcm
 * matches, each record instead goes through an AEAD path: the cipher is reinitialised with a nonce
 * built from the stored IV and eight random bytes, it authenticates a 13-byte header that includes
 * the sequence counter, and the counter advances after each record. Padding checks always make 257
 * byte comparisons, so their work does not depend on the pad value.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

//
// This is the package private class that encapsulates the cipher
// operations on records.
//
final class CipherBox
{
	/**
	 * Length in bytes of the AEAD authentication tag, matching the 128-bit tag length given to
	 * every GCMParameterSpec below; each AEAD record grows by this plus the 8-byte explicit nonce.
	 */
	final static int TAG_LENGTH = 16;       
	/**
	 * Assigned once in the static block; every debug print first checks that it is non-null and
	 * that Debug.isOn reports the named option.
	 */
	private static final Debug debug;
	// dummy NULL box
	static final CipherBox NULL_BOX;
	// version of the protocol
	private final ProtocolVersion version;
	/**
	 * Null only in NULL_BOX, and every public operation tests for that first to act as a
	 * pass-through.
	 */
	private final Cipher cipher;
	/**
	 * Zero means no padding or explicit IV handling; the constructor maps a reported block size of
	 * 1 to 0.
	 */
	private int blockSize;
	/**
	 * Copied from the bulk cipher description and used by canFitRecord to decide whether block
	 * alignment rules apply.
	 */
	private final boolean explicitIv;
	private final SecretKey key;
	/**
	 * Source of the explicit IV blocks and the 8-byte explicit nonces; the constructor falls back
	 * to CryptoFactory when none is passed.
	 */
	private SecureRandom random;
	/**
	 * Holds the IV handed to the constructor; the AEAD methods cast it back to IvParameterSpec and
	 * use its bytes as the fixed front part of each nonce.
	 */
	private AlgorithmParameterSpec paramSpec;		// used for GCM
	/**
	 * Created only for GCM at TLS11 or later; its bytes go into every AAD and it is incremented
	 * once per AEAD record.
	 */
	private SequenceNumber sequence;
	
	// NULL constructor, used for the null bulk cipher
	private CipherBox()
	{
		// The null box still needs a version because the final field must be set, but no operation
		// reads it.
		this.version = ProtocolVersion.DEFAULT;
		this.cipher = null;
		this.explicitIv = false;
		this.key = null;
	}
	
	// Cons, called only from the create() method.
	private CipherBox(ProtocolVersion version, CipherSuite.BulkCipher bulk, SecretKey key, IvParameterSpec iv, SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException
	{
		// Every failure during setup is reported as NoSuchAlgorithmException so create has a
		// single checked exception for callers.
		try
		{
			this.version = version;
			cipher = CryptoFactory.getCipher(bulk.transformation);
			this.key = key;
			int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			explicitIv = bulk.explicitIv;
			// The parameter is reassigned before being stored, so the field never stays null for a
			// real cipher.
			if (random == null)
				random = CryptoFactory.getSecureRandom(); 
			this.random = random;
			
			// A missing IV is replaced only for decryption at TLS11 or later; an all-zero IV is
			// harmless there because decrypt and decryptBuffer throw away the first block, which
			// is the sender's explicit IV, and only that block is garbled by the wrong IV.
			if ((iv == null) && (bulk.ivSize != 0)) 
			{
				if ((cipherMode == Cipher.DECRYPT_MODE) && (version.value >= ProtocolVersion.TLS11.value))
					iv = zeroIv(bulk.ivSize);				
			}			
			
			// Stored even for the GCM path, where it supplies the fixed part of each per-record
			// nonce.
			paramSpec = iv;
			// Non-GCM ciphers are initialised once here and then used through update for the whole
			// connection, so their chaining state carries across records.
			if (!isGcm(cipher))
			{				
				cipher.init(cipherMode, key, iv, random);
				if (debug != null && Debug.isOn(STRINGS[10]))
					System.out.println(STRINGS[11] + bulk.transformation + STRINGS[12] + cipher.getProvider());
			}
			else
			{
				// The GCM cipher is given a placeholder initialisation here; encryptAead and the
				// other AEAD methods reinitialise it with the real nonce for every record.
				final byte[] aad = new byte[] { 1, 1, 1, 1, 1, 1 } ;
				GCMParameterSpec gcmSpec = new GCMParameterSpec(128, new byte[0]);
				cipher.init(cipherMode, key, gcmSpec);
				cipher.updateAAD(aad, 0, aad.length);				
			}
			
			// Block size is read after init because some providers only report it then.
			blockSize = cipher.getBlockSize();
			if (blockSize == 1)
				blockSize = 0;	
			
			// Only this combination sets up a sequence counter, and the AEAD methods depend on it
			// being non-null.
			if ((version.value >= ProtocolVersion.TLS11.value) && isGcm(cipher))
				sequence = new SequenceNumber();
		}
		catch (NoSuchAlgorithmException ex)
		{
			// Rethrown unchanged so it is not wrapped by the general handler below.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new NoSuchAlgorithmException(STRINGS[32] + bulk, ex);
		}
		catch (ExceptionInInitializerError ex)
		{
			// Initialiser errors from provider loading are caught separately because they are
			// Errors, not Exceptions.
			throw new NoSuchAlgorithmException(STRINGS[32] + bulk, ex);
		}
	}
	
	// factory
	static CipherBox create(ProtocolVersion version, CipherSuite.BulkCipher bulk, SecretKey key, IvParameterSpec iv, SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException
	{
		// The allowed check comes first, so a disallowed null cipher is rejected rather than
		// returning NULL_BOX.
		if (!bulk.allowed)
			throw new NoSuchAlgorithmException(STRINGS[31] + bulk);
		// Every null bulk cipher shares the one NULL_BOX instance.
		if (bulk == CipherSuite.BULK_NULL)
			return NULL_BOX;
		return new CipherBox(version, bulk, key, iv, random, encrypt);
	}
	
	// cache of all-zero IV specs by length, created once and reused
	private static Hashtable<Integer, IvParameterSpec> ivCache;
	
	/**
	 * Lazily builds the cache and returns the same spec object for every request of a given
	 * length; new byte[ivLen] is zero-filled by the language.
	 */
	private static IvParameterSpec zeroIv(int ivLen)
	{
		if (ivCache == null)
			ivCache = new Hashtable<Integer, IvParameterSpec>(5);		
		IvParameterSpec iv = ivCache.get(ivLen);
		if (iv == null)
		{			
			iv = new IvParameterSpec(new byte[ivLen]);
			ivCache.put(ivLen, iv);
		}		
		return iv;
	}
	
	// return the length of the data after encrypting
	// the specified data with this CipherBox.
	// 
	// NOTE: we pad the tail, then encrypt the content.
	int encrypt(byte[] buf, int offset, int len, byte contentType)
	{
		// Null box: the data is left as is and its length is returned unchanged.
		if (cipher == null)
			return len;
		// The AEAD path writes nonce, ciphertext and tag itself and returns the grown length.
		if (isGcm(cipher))
			return encryptAead(buf, offset, len, contentType);		
		try
		{
			// add the padding to the buf if the cipher is a block cipher.
			if (blockSize != 0)
			{
				// The random block is placed ahead of the payload and encrypted with it, so the
				// caller's buffer must have room for blockSize extra bytes plus padding.
				if (version.value >= ProtocolVersion.TLS11.value)
				{
					byte[] blockIV = new byte[blockSize];
					random.nextBytes(blockIV);
					// shift the whole the buffer (except the IV) to the back
					System.arraycopy(buf, offset, buf, offset + blockIV.length, len);
					// put the explicit IV in front
					System.arraycopy(blockIV, 0, buf, offset, blockIV.length);
					// From here len covers the explicit IV too, so padding is computed over IV
					// plus payload.
					len += blockIV.length;
				}
				// Example: blockSize 16 and len 36 give 48 after padding.
				len = addPadding(buf, offset, len, blockSize);
			}
			
			if (debug != null && Debug.isOn(STRINGS[5]))
			{
				HexDumpEncoder hd = new HexDumpEncoder();	
				System.out.println(STRINGS[8] + len);
				dumpRange(hd, buf, offset, len);
			}			
			
			// Encryption is done in place with update, not doFinal, so the cipher keeps its
			// chaining state for the next record.
			int sz = cipher.update(buf, offset, len, buf, offset);			
			
			// A padded block cipher must return exactly as many bytes as it was given; any other
			// count is treated as a provider failure.
			if (sz != len)
			{
				throw new RuntimeException(STRINGS[7] + cipher.getProvider().getName());
			}

			return sz;
		}
		catch (ShortBufferException ex)
		{
			// must never happen
			throw new ArrayIndexOutOfBoundsException(ex.toString());
		}
	}
	
	/**
	 * ByteBuffer form of encrypt: the plaintext is the remaining bytes; on return the buffer holds
	 * the ciphertext and its position is at the end.
	 */
	int encryptBuffer(ByteBuffer buf, byte contentType)
	{		
		int len = buf.remaining();
		
		if (cipher == null)
		{
			// Null box: the bytes are marked consumed by moving position to limit, and the length
			// is returned unchanged.
			buf.position(buf.limit());
			return len;
		}		
		if (isGcm(cipher))
			return encryptAeadBuffer(buf, contentType);		
		
		try
		{
			int offset = buf.position();			
			
			if (blockSize != 0)
			{				
				if (version.value >= ProtocolVersion.TLS11.value)
				{
					byte[] blockIV = new byte[blockSize];
					random.nextBytes(blockIV);					
					int limit = buf.limit();					
					// For array-backed buffers the payload is shifted blockSize bytes right inside
					// the backing array; the limit is then extended, so the capacity must already
					// allow it.
					if (buf.hasArray())
					{								
						int arrayOffset = buf.arrayOffset();
						byte[] array = buf.array();						
						int destOffset = arrayOffset + offset + blockIV.length;
						System.arraycopy(array, destOffset - blockIV.length, array, destOffset, limit - offset);
						buf.limit(limit + blockIV.length);
					}
					else
					{
						// Direct buffers cannot be shifted with arraycopy, so the payload is
						// copied out and written back blockSize bytes further along.
						byte[] dup = new byte[limit - offset];
						buf.get(dup, 0, limit - offset);
						
						buf.limit(limit + blockIV.length);
						buf.position(offset + blockSize);
						buf.put(dup);
					}					
					// The IV goes into the gap at the original position, and position is reset so
					// padding sees IV plus payload as remaining.
					buf.position(offset);					
					buf.put(blockIV);
					
					buf.position(offset);					
				}
				len = addPaddingBuffer(buf, blockSize);				
				// addPaddingBuffer leaves position and limit at the end; moving position back
				// makes the whole padded record the remaining range for the cipher.
				buf.position(offset);
			}
			
			if (debug != null && Debug.isOn(STRINGS[5]))
			{	
				HexDumpEncoder hd = new HexDumpEncoder();
				System.out.println(STRINGS[8] + len);
				dumpBuffer(hd, buf);
				// dumpBuffer may move the position, so it is reset before encrypting.
				buf.position(offset);
			}			
			
			// The duplicate serves as the input view over the same bytes while buf receives
			// output, giving an in-place update whose two positions must advance equally.
			ByteBuffer dup = buf.duplicate();			
			
			int sz = cipher.update(dup, buf);			 		
			if (buf.position() != dup.position())
			{
				throw new RuntimeException(STRINGS[9]);
			}			
			if (sz != len)				
			{
				throw new RuntimeException(STRINGS[7] + cipher.getProvider().getName());
			}
			return sz;
		}
		catch (ShortBufferException ex)
		{
			throw new RuntimeException(ex.toString(), ex);
		}
	}
	
	/**
	 * ByteBuffer form of encryptAead: it reads the bytes from position to limit and writes
	 * explicit nonce, ciphertext and tag back from the same position. The limit grows by 24 bytes,
	 * so the capacity must allow it, and position ends at the new limit.
	 */
	int encryptAeadBuffer(ByteBuffer buf, byte contentType)
	{
		int p = buf.position();
		int len = buf.remaining();
		
		int currentLimit = buf.limit();
		
		byte[] explicitNonce = new byte[8];
		random.nextBytes(explicitNonce);		
		
		// The AAD length field is the plaintext length, not the ciphertext length.
		byte[] aad = buildAad(sequence.getBytes(), contentType, len);		
		
		byte[] iv = ((IvParameterSpec)paramSpec).getIV();		
		byte[] nonce = buildNonce(iv, explicitNonce);		
		byte[] plaintext = new byte[currentLimit - p];	
		// Absolute gets leave the buffer position where it was, so p is still the write point
		// later.
		for (int i = 0; i < plaintext.length; i++)
			plaintext[i] = buf.get(p + i);		
		
		if ((debug != null) && Debug.isOn(STRINGS[5]))
		{
			HexDumpEncoder hd = new HexDumpEncoder();			
			System.out.println(STRINGS[6]);
			System.out.println(STRINGS[3]);
			dumpBytes(hd, nonce);				
			System.out.println(STRINGS[1]);
			dumpBytes(hd, aad);
			System.out.println(STRINGS[4] + len);
			dumpBytes(hd, plaintext);
		}		
		
		byte outbuff[] = new byte[currentLimit - p + TAG_LENGTH];
		// Tag length 128 bits matches TAG_LENGTH; a new spec with a fresh nonce is used for every
		// record.
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);		
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);		
			cipher.updateAAD(aad, 0, aad.length);		
			cipher.doFinal(plaintext, 0, plaintext.length, outbuff, 0);
			
			if ((debug != null) && Debug.isOn(STRINGS[5]))
			{
				HexDumpEncoder hd = new HexDumpEncoder();		
				System.out.println(STRINGS[2]);
				dumpBytes(hd,outbuff);				
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(STRINGS[0] + e.getMessage());
		}
		
		byte[] outbuff2 = new byte[outbuff.length + explicitNonce.length];
		System.arraycopy(explicitNonce, 0, outbuff2, 0, explicitNonce.length);
		System.arraycopy(outbuff, 0, outbuff2, explicitNonce.length, outbuff.length);		
				
		// The counter advances only after a successful encryption, because the exception above
		// exits first.
		sequence.increment();		
		
		len = outbuff2.length;
		// Example: 100 plaintext bytes become 124 output bytes, so limit and final position are p
		// + 124.
		p += len;
		buf.limit(p);
		buf.position(p - len);
		buf.put(outbuff2, 0, len);
		buf.position(p);
		
		return len;
	}
	
	// return the length of the data after decrypting
	// the specified data with this CipherBox.
	// 
	// NOTE: we decrypt the content, then check/remove the tail
	int decrypt(byte[] buf, int offset, int len, int tagLen, byte contentType) throws BadPaddingException
	{
		// Null box: the data is returned as is.
		if (cipher == null)
			return len;	
		if (isGcm(cipher))
			return decryptAead(buf, offset, len, contentType);		
		
		try
		{			
			// Decryption is also in place through update, keeping the cipher's chaining state
			// across records.
			int sz = cipher.update(buf, offset, len, buf, offset);
			
			if (sz != len)
			{				
				throw new RuntimeException(STRINGS[7] + cipher.getProvider().getName());
			}
			
			if (debug != null && Debug.isOn(STRINGS[5]))
			{
				HexDumpEncoder hd = new HexDumpEncoder();				
				dumpRange(hd, buf, offset, sz);
			}			
			
			// Padding is checked before the explicit IV is removed, because checkPadding works on
			// the full decrypted length.
			if (blockSize != 0)
			{				
				sz = checkPadding(buf, offset, sz, tagLen, blockSize, version);
				
				if (version.value >= ProtocolVersion.TLS11.value)
				{
					// A result shorter than one block cannot hold the explicit IV and is rejected
					// as bad padding.
					if (sz < blockSize)
						throw new BadPaddingException(STRINGS[27]);
					// The first block is the explicit IV; the rest is moved to the front and the
					// length shrinks by blockSize.
					System.arraycopy(buf, offset + blockSize, buf, offset, sz - blockSize);
					sz -= blockSize;
				}
			}			
			return sz;
		}
		catch (ShortBufferException ex)
		{
			// must never happen
			throw new ArrayIndexOutOfBoundsException(ex.toString());
		}
	}
	
	/**
	 * ByteBuffer form of decrypt: on return the plaintext runs from the original position to the
	 * new limit, and position is at that limit for the block paths.
	 */
	int decryptBuffer(ByteBuffer buf, int tagLen, byte contentType) throws BadPaddingException
	{
		int len = buf.remaining();
		
		if (cipher == null)
		{
			buf.position(buf.limit());
			return len;
		}		
		if (isGcm(cipher))
		{
			// Anything shorter than the 8-byte nonce plus 16-byte tag cannot be a valid AEAD
			// fragment.
			if (len < 8 + TAG_LENGTH)
				throw new BadPaddingException("Insufficient buffer remaining for AEAD cipher fragment");
			return decryptAeadBuffer(buf, contentType);
		}
		
		try
		{			
			int pos = buf.position();			
			ByteBuffer dup = buf.duplicate();
			
			int sz = cipher.update(dup, buf);
			
			if (sz != len)				
				throw new RuntimeException(STRINGS[7] + cipher.getProvider().getName());
					
			if (debug != null && Debug.isOn(STRINGS[5]))
			{
				try
				{
					HexDumpEncoder hd = new HexDumpEncoder();					
					System.out.println(STRINGS[30] + sz);
					ByteArrayOutputStream bs = new ByteArrayOutputStream();					
					// A duplicate is dumped so buf's position is not disturbed.
					hd.encodeBuffer(buf.duplicate().position(pos), bs);										
					System.out.println(bs.toString(STRINGS[26]));
				}
				catch (IOException ex)
				{
				}
			}			
			
			if (blockSize != 0)
			{					
				// The cipher update moved position to the end, so it is reset before the padding
				// check reads the record.
				buf.position(pos);
				// On return position and limit both sit at the end of the content before the
				// padding, which is where the following code reads the limit from.
				sz = checkPaddingBuffer(buf, tagLen, blockSize, version);							
				
				if (version.value >= ProtocolVersion.TLS11.value)
				{
					if (sz < blockSize)
						throw new BadPaddingException(STRINGS[27]);
					
					int limit = buf.limit();					
					if (buf.hasArray())
					{								
						int arrayOffset = buf.arrayOffset();
						byte[] array = buf.array();
						int base = arrayOffset + pos;
						// Shifts the content after the explicit IV block down to the original
						// position and cuts the limit by one block.
						System.arraycopy(array, base + blockSize, array, base, limit - pos - blockSize);
						buf.limit(limit - blockSize);
					}
					else
					{
						// Direct buffers use a temporary copy of everything after the IV block.
						byte[] rest = new byte[limit - pos - blockSize]; 		
						buf.position(pos + blockSize);
						buf.get(rest);	
						buf.position(pos);
						buf.put(rest);			
						buf.limit(limit - blockSize);
					}
					sz -= blockSize;
					// Marks the plaintext as consumed, the same end state as the other paths.
					buf.position(buf.limit());
				}
			}		
						
			return sz;
		}
		catch (ShortBufferException ex)
		{
			throw new RuntimeException(ex.toString(), ex);
		}
	}	
	
	// Add a padding to the buffer.
	private static int addPadding(byte[] buf, int offset, int len, int blockSize)
	{
		// One extra byte is always added for the pad-length byte, so a full block of padding is
		// added when len is already aligned. Example: len 20 and blockSize 16 give newlen 21,
		// residue 5, newlen 32, and 12 bytes of value 11 are written. With len 15 and block 16 the
		// pad is one byte of value 0.
		int newlen = len + 1;
		int residue = newlen % blockSize;
		if (residue != 0)
		{
			int padding = blockSize - residue;
			newlen += padding;
		}
		
		byte pad = (byte)(newlen - len);
		// We should have prepared the capacity of the buffer length.
		if (buf.length < (offset + newlen))
			throw new IllegalArgumentException(STRINGS[17]);
		
		int start = offset + len;
		for (int i = 0; i < pad; i++)
			buf[start++] = (byte)(pad - 1);
		
		return newlen;
	}
	
	// Add a padding to the buffer.
	private static int addPaddingBuffer(ByteBuffer buf, int blockSize)
	{		
		// Buffer form of addPadding: pads the remaining bytes in place, raising the limit, and
		// leaves position and limit at the end of the padding.
		int len = buf.remaining();
		int offset = buf.position();
		int newlen = len + 1;
		int residue = newlen % blockSize;
		if (residue != 0)
		{
			int padding = blockSize - residue;
			newlen += padding;
		}
		byte pad = (byte)(newlen - len);
		buf.limit(newlen + offset);
		
		// add the actual padding.
		int start = offset + len;
		// Absolute puts are used so the position is not moved while writing padding.
		for (int i = 0; i < pad; i++)
			buf.put(start++, (byte)(pad - 1));
		buf.position(start);
		buf.limit(start);
		return newlen;
	}
	
	// count how many times the pad byte occurs in the buffer
	private static int[] countMatches(byte[] buf, int offset, int len, byte pad)
	{
		// An empty range would never advance the counter and would spin forever, so it is rejected
		// up front.
		if (len <= 0)
			throw new RuntimeException(STRINGS[28]);
		int[] results = new int[]{0, 0};
		// Do the comparison.
		// The number of comparisons is always the same, whatever the length.
		
		for (int times = 0; times <= 256;)
		{
			// The inner loop wraps over the range as often as needed to make exactly 257
			// comparisons. For a 4-byte range that is 64 full passes plus one byte, so any
			// mismatch in the range makes results[0] non-zero.
			for (int start = 0; start < len && times <= 256; start++, times++)
			{
				if (buf[offset + start] != pad)
					results[0]++;
				else
					results[1]++;
			}
		}
		
		return results;
	}

	/**
	 * Buffer form of countMatches: mark and reset rescan from the starting position until 257
	 * comparisons are done; callers pass a duplicate so their own buffer is not moved.
	 */
	private static int[] countMatchesBuffer(ByteBuffer buf, byte pad)
	{
		// An empty buffer would never advance the counter, so it is rejected.
		if (!buf.hasRemaining())
			throw new RuntimeException(STRINGS[33]);
				
		int[] results = new int[]{0, 0};
		// Do the comparison.
		// The number of comparisons is always the same, whatever the length.
		
		buf.mark();
		
		for (int times = 0; times <= 256;)
		{
			for (; buf.hasRemaining() && times <= 256; times++)
			{
				if (buf.get() != pad)
					results[0]++;
				else
					results[1]++;
			}
			buf.reset();
		}
		
		return results;
	}

	// check the padding of the buffer
	private static int checkPadding(byte[] buf, int offset, int len, int tagLen, int blockSize, ProtocolVersion version) throws BadPaddingException
	{
		// last byte is actual length of padding.
		int pad = buf[offset + len - 1] & 0xff;
		// See if computed padding length would be less than 0.
		int newlen = len - (pad + 1);
		// The content before the padding must still hold at least the tagLen bytes of the record's
		// trailer. Example: len 32 with a last byte of 40 gives newlen -9, which fails.
		if (newlen - tagLen < 0)
		{
			// The length is bad, but the matches are still counted.
			countMatches(buf, offset, len, (byte) pad);
			// The whole record is still scanned so a bad length does not return noticeably sooner
			// than a bad pad value.
			throw new BadPaddingException(STRINGS[15] + pad);
		}
		// Do the comparison.
		// The number of times the match is performed is always the same.
		int[] results = countMatches(buf, offset + newlen, pad + 1, (byte) pad);
		// Before TLS10 the pad bytes are not checked; the pad may only be at most one block long.
		if (version.value < ProtocolVersion.TLS10.value)
		{
			if (pad > blockSize)
				throw new BadPaddingException(STRINGS[14]);
		}
		else
		{
			if (results[0] != 0)
				throw new BadPaddingException(STRINGS[16]);
		}
		// The returned length excludes padding and the length byte but still includes the trailer.
		return newlen;
	}
	
	/**
	 * Buffer form of checkPadding; the checks and the returned length are the same, and on success
	 * position and limit are both moved to the end of the unpadded data.
	 */
	private static int checkPaddingBuffer(ByteBuffer buf, int tagLen, int blockSize, ProtocolVersion version) throws BadPaddingException
	{
		int len = buf.remaining();
		int offset = buf.position();
		int pad = buf.get(offset + len - 1) & 0xff;
		int newlen = len - (pad + 1);
		if (newlen - tagLen < 0)
		{
			// The length is bad, but the matches are still counted.
			countMatchesBuffer(buf.duplicate(), (byte) pad);
			throw new BadPaddingException(STRINGS[15] + pad);
		}
		// Do the comparison.
		// The number of times the match is performed is always the same.
		int[] results = countMatchesBuffer(buf.duplicate().position(offset + newlen), (byte) pad);
		if (version.value < ProtocolVersion.TLS10.value)
		{
			if (pad > blockSize)
				throw new BadPaddingException(STRINGS[14]);
		}
		else
		{
			if (results[0] != 0)
				throw new BadPaddingException(STRINGS[16]);
		}	
		
		buf.position(offset + newlen);
		buf.limit(offset + newlen);
		return newlen;
	}
	
	/**
	 * Runs a one-shot doFinal on the shared cipher; any failure returns null instead of throwing.
	 */
	byte[] doFinal(byte input[])
	{
		try
		{
			return cipher.doFinal(input);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Ends the cipher and, when the key is a P11Key, calls its rm method; every exception is
	 * swallowed, so close never fails.
	 */
	void close()
	{
		try
		{
			if (cipher != null)
			{						
				cipher.doFinal();							
			}
			if (key != null)
			{				
				if (key instanceof P11Key)
				{
					if (debug != null && Debug.isOn(STRINGS[10]))				
						System.out.println(STRINGS[29]);
					((P11Key)key).rm();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	boolean getExplicitIv()
	{
		return explicitIv;
	}
	
    /**
     * True only for NULL_BOX, the only instance created without a cipher.
     */
    boolean isNull()
    {
        return (cipher == null);
    }

	/**
	 * Reports whether a record of len bytes is big enough for a header of headerLen bytes. Without
	 * an explicit IV this is a plain length check. Otherwise len must be block aligned and at
	 * least the padded minimum, plus one block for the explicit IV at TLS11 or later. Example:
	 * blockSize 16, headerLen 20, len 48 at TLS11 needs 21 + 16 = 37, so it fits.
	 */
	boolean canFitRecord(int headerLen, int len)
	{
		boolean canFit = true;
		
		if (!explicitIv)
			canFit = len >= headerLen;
		else
		{
			if ((len % blockSize) == 0)
			{
				// The extra byte accounts for the pad-length byte, and the minimum is one whole
				// block.
				headerLen += 1;
				if (headerLen < blockSize)
					headerLen = blockSize;
				if (version.value >= ProtocolVersion.TLS11.value)
					headerLen += blockSize;
				canFit = len >= headerLen;
			}
			else
				canFit = false;
		}
		
		return canFit;
	}

	
	/**
	 * Encrypts len bytes at offset and writes explicit nonce, ciphertext and tag back at the same
	 * offset, so buf needs room for len + 24 bytes. It returns that length; for example, 100
	 * becomes 124.
	 */
	private int encryptAead(byte[] buf, int offset, int len, byte contentType)
	{
		// The plaintext is copied out first because the output overwrites the same region of buf.
		byte[] plaintext = new byte[len];
		System.arraycopy(buf, offset, plaintext, 0, len);		
		
		byte[] explicitNonce = new byte[8];
		random.nextBytes(explicitNonce);		
				
		byte[] aad = buildAad(sequence.getBytes(), contentType, len);
		
		byte[] iv = ((IvParameterSpec)paramSpec).getIV();
		byte[] nonce = buildNonce(iv, explicitNonce);
		
		
		if ((debug != null) && Debug.isOn(STRINGS[5]))
		{
			HexDumpEncoder hd = new HexDumpEncoder();			
			System.out.println(STRINGS[6]);
			System.out.println(STRINGS[3]);
			dumpBytes(hd,nonce);				
			System.out.println(STRINGS[1]);
			dumpBytes(hd, aad);
			System.out.println(STRINGS[4] + plaintext.length);
			dumpBytes(hd, plaintext);
		}
		
		
		byte[] outbuff = new byte[plaintext.length + TAG_LENGTH];
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);		
		
		try
		{
			// The cipher is reinitialised with this record's nonce before the AAD and data are
			// given to it.
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);		
			
			if (debug != null && Debug.isOn(STRINGS[10]))
				System.out.println(STRINGS[11] + cipher.getAlgorithm() + STRINGS[12] + cipher.getProvider());
			cipher.updateAAD(aad, 0, aad.length);		
			cipher.doFinal(plaintext, 0, plaintext.length, outbuff, 0);
		}
		catch (Exception e)
		{
			throw new RuntimeException(STRINGS[0] + e.getMessage());
		}
		
		// Layout on the wire: the 8-byte explicit nonce first, then the ciphertext with its
		// trailing tag.
		byte[] outbuff2 = new byte[len + TAG_LENGTH + explicitNonce.length];
		System.arraycopy(explicitNonce, 0, outbuff2, 0, explicitNonce.length);
		System.arraycopy(outbuff, 0, outbuff2, explicitNonce.length, outbuff.length);
		System.arraycopy(outbuff2, 0, buf, offset, outbuff2.length);
		
		if ((debug != null) && Debug.isOn(STRINGS[5]))
		{
			HexDumpEncoder hd = new HexDumpEncoder();			
			System.out.println(STRINGS[13] + outbuff.length);
			dumpBytes(hd,outbuff);
		}
		
		sequence.increment();
		return outbuff2.length;
	}

	
	/**
	 * Reads the explicit nonce from the first 8 bytes and the ciphertext plus tag after it, and
	 * decrypts. The plaintext is written from the original position over the nonce, then the limit
	 * is cut to the plaintext length. The caller has already ensured at least 24 bytes remain.
	 */
	private int decryptAeadBuffer(ByteBuffer buf, byte contentType)
	{
		int currentBufPos = buf.position();
		int currentLimit = buf.limit();
			
		final byte[] explicitNonce = new byte[8];
		
		for (int i = 0; i < explicitNonce.length; i++)
			explicitNonce[i] = buf.get(currentBufPos + i);				
		
		byte[] iv = ((IvParameterSpec)paramSpec).getIV();
		final byte[] nonce = buildNonce(iv, explicitNonce);
		// Plaintext length is the fragment minus nonce and tag; example: a 124-byte fragment gives
		// 100.
		int len = currentLimit - currentBufPos - explicitNonce.length - TAG_LENGTH;
		
		// The AAD must use the same plaintext length and sequence number the sender used, or tag
		// verification fails.
		byte[] aad = buildAad(sequence.getBytes(), contentType, len);
		byte[] ciphertext = new byte[len + TAG_LENGTH];
		byte[] plaintext = new byte[len];
			
		for (int i = 0; i < len + TAG_LENGTH; i++)
			ciphertext[i] = buf.get(currentBufPos + explicitNonce.length + i);
		
		try
		{
			GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
			cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
			if (debug != null && Debug.isOn(STRINGS[10]))
				System.out.println(STRINGS[11] + cipher.getAlgorithm() + STRINGS[12] + cipher.getProvider());
			cipher.updateAAD(aad, 0, aad.length);
			// A tag mismatch or any other failure in init or doFinal is turned into a
			// RuntimeException below, and the sequence number is not advanced.
			cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
		}
		catch (Exception e)
		{
			throw new RuntimeException(STRINGS[19] + e.getMessage());
		}
		
		if ((debug != null) && Debug.isOn(STRINGS[5]))
		{
			HexDumpEncoder hd = new HexDumpEncoder();			
			System.out.println(STRINGS[18]);
			System.out.println(STRINGS[22]);
			dumpBytes(hd, nonce);				
			System.out.println(STRINGS[21]);
			dumpBytes(hd,aad);
			System.out.println(STRINGS[23] + plaintext.length);
			dumpBytes(hd, plaintext);			
		}
		
		// Relative put starts at the unchanged position, so plaintext replaces the nonce bytes and
		// position ends at the new limit.
		buf.put(plaintext, 0, plaintext.length);
		buf.limit(currentBufPos + plaintext.length);
		
		sequence.increment();
		
		return plaintext.length;
	}
	
	/**
	 * Array form of decryptAeadBuffer: rejects fragments under 24 bytes, decrypts, writes the
	 * plaintext at offset and returns len - 24.
	 */
	private int decryptAead(byte[] buf, int offset, int len, byte contentType) throws BadPaddingException
	{
		if (len < 8 + TAG_LENGTH)
			throw new BadPaddingException("Insufficient buffer remaining for AEAD cipher fragment");
		// Working copy so the input region can be overwritten with plaintext afterwards.
		byte[] buf2 = new byte[len];
		System.arraycopy(buf, offset, buf2, 0, len);
		
		byte[] explicitNonce = new byte[8];		
		System.arraycopy(buf2, 0, explicitNonce, 0, explicitNonce.length);		
		
		byte[] iv = ((IvParameterSpec)paramSpec).getIV();
		byte[] nonce = buildNonce(iv, explicitNonce);
		
		byte[] ciphertext = new byte[buf2.length - explicitNonce.length];
		System.arraycopy(buf2, explicitNonce.length, ciphertext, 0, ciphertext.length);
		
		// The AAD length is the ciphertext length without the tag, that is, the plaintext length.
		byte[] aad = buildAad(sequence.getBytes(), contentType, ciphertext.length - TAG_LENGTH);
			
		byte[] recoveredtext = new byte[ciphertext.length - TAG_LENGTH];
		
		if ((debug != null) && Debug.isOn(STRINGS[5]))
		{
			HexDumpEncoder hd = new HexDumpEncoder();			
			System.out.println(STRINGS[18]);
			System.out.println(STRINGS[22]);
			dumpBytes(hd, nonce);				
			System.out.println(STRINGS[21]);
			dumpBytes(hd,aad);
			System.out.println(STRINGS[20] + ciphertext.length);
			dumpBytes(hd, ciphertext);			
		}		
		
		try
		{			
			GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
			cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
			if (debug != null && Debug.isOn(STRINGS[10]))
				System.out.println(STRINGS[11] + cipher.getAlgorithm() + STRINGS[12] + cipher.getProvider());
			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(ciphertext, 0, ciphertext.length, recoveredtext, 0);
		}
		catch (Exception e)
		{
			throw new RuntimeException(STRINGS[19] + e.getMessage());
		}
		
		if ((debug != null) && Debug.isOn(STRINGS[5]))
		{
			HexDumpEncoder hd = new HexDumpEncoder();				
			System.out.println(STRINGS[23] + recoveredtext.length);
			dumpBytes(hd, recoveredtext);
		}
		// Same value as recoveredtext.length: the fragment minus the 8-byte nonce and the tag.
		len = len - 8 - TAG_LENGTH;
		System.arraycopy(recoveredtext, 0, buf, offset, recoveredtext.length);
		
		sequence.increment();
		return len;
	}

	/**
	 * Compares the cipher's algorithm string with STRINGS[24], ignoring case; this one test
	 * chooses between the AEAD and the block or stream paths everywhere.
	 */
	private boolean isGcm(Cipher cipher)
	{
		return cipher.getAlgorithm().equalsIgnoreCase(STRINGS[24]);
	}
	
	// additional data: sequence number, content type, protocol version and length
	private byte[] buildAad(byte[] sequenceNumber, byte contentType, int len)
	{
		// Layout: sequence bytes at the front, then content type at 8, version major and minor at
		// 9 and 10, and the length big-endian in the last two bytes. Example: len 300 stores 0x01
		// then 0x2C.
		byte[] aad = new byte[13];
		System.arraycopy(sequenceNumber, 0, aad, 0, sequenceNumber.length);
		aad[8] = contentType;
		aad[9] = version.major;
		aad[10] = version.minor;
		aad[aad.length - 2] = (byte)(len >> 8);
		aad[aad.length - 1] = (byte)(len);
		return aad;
	}
	
	// nonce: the fixed IV followed by the 8 byte explicit part
	private byte[] buildNonce(byte[] iv, byte[] explicitNonce)
	{
		// The nonce is always 12 bytes, and the explicit part is copied right after the fixed IV.
		// This only fits when the IV is at most 4 bytes; a 4-byte IV gives 4 fixed plus 8 explicit
		// bytes.
		byte[] nonce = new byte[12];
		int nonceLen = iv.length;		
		System.arraycopy(iv, 0, nonce, 0, nonceLen);
		System.arraycopy(explicitNonce, 0, nonce, nonceLen, 8);
		return nonce;
	}
	
	/**
	 * Prints a hex dump of the array, or the STRINGS[25] line for null; an IOException from the
	 * encoder is ignored.
	 */
	private static void dumpBytes(HexDumpEncoder hd, byte[] data)
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		
		if (data == null)
			System.out.println(STRINGS[25]);
		else
		{
			try
			{							
				hd.encodeBuffer(data, bs);										
				System.out.println(bs.toString(STRINGS[26]));
				bs.reset();
			}
			catch (IOException ex)
			{
			}
		}
	}
	
	/**
	 * Copies the range out so dumpBytes can dump it as a whole array.
	 */
	private static void dumpRange(HexDumpEncoder hd, byte[] data, int offset, int len)
	{
		byte[] destData = new byte[len];		
		System.arraycopy(data, offset, destData, 0, len);
		dumpBytes(hd,destData);
	}
	
	/**
	 * Treats a zero limit as empty; otherwise dumps the buffer through the encoder, which may move
	 * its position, so callers reset it afterwards.
	 */
	private static void dumpBuffer(HexDumpEncoder hd, ByteBuffer buf)
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		
		if (buf.limit() == 0)
			System.out.println(STRINGS[25]);
		else
		{
			try
			{							
				hd.encodeBuffer(buf, bs);										
				System.out.println(bs.toString(STRINGS[26]));
				bs.reset();
			}
			catch (IOException ex)
			{
			}
		}
	}	
	
	/**
	 * Message and option texts used throughout; filled once by the static block and read only by
	 * index.
	 */
	private static final String[] STRINGS;
	
	/**
	 * Fills the final statics in order: STRINGS first, then NULL_BOX, then debug, whose option
	 * name is built the same way as the table entries.
	 */
	static
	{
		String[] strings = new String[34];
		String[] ss = strings;
		char[] cs = decodeChars("");
		// A state machine: j tracks the step and i the next slot. Each case stores the decoded
		// string, moves to the next index, prepares the next input and loops, until case 32 stores
		// the last value and the loop exits.
		for (int i = 0, j = -1;;)
		{
			String s = decodeString(cs);			
			switch(j)
			{
				case -1:
					j=0;					
					ss[i]=s;
					i=1;					
					ss = strings;					
					cs = decodeChars("");
					continue;
				case 0:
					j=1;
					ss[i]=s;
					i=2;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 1:
					j=2;
					ss[i]=s;
					i=3;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 2:
					j=3;
					ss[i]=s;
					i=4;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 3:
					j=4;
					ss[i]=s;
					i=5;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 4:
					j=5;
					ss[i]=s;
					i=6;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 5:
					j=6;
					ss[i]=s;
					i=7;
					ss = strings;					
					cs = decodeChars("");
					continue;
				case 6:
					j=7;
					ss[i]=s;
					i=8;
					ss = strings;
					cs = decodeChars("");
					continue;	
				case 7:
					j=8;
					ss[i]=s;
					i=9;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 8:
					j=9;
					ss[i]=s;
					i=10;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 9:
					j=10;
					ss[i]=s;
					i=11;
					ss = strings;
					cs = decodeChars("");
					continue;					
				case 10:
					j=11;
					ss[i]=s;
					i=12;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 11:
					j=12;
					ss[i]=s;
					i=13;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 12:
					j=13;
					ss[i]=s;
					i=14;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 13:
					j=14;
					ss[i]=s;
					i=15;
					ss = strings;
					cs = decodeChars("");
					continue;	
				case 14:
					j=15;
					ss[i]=s;
					i=16;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 15:
					j=16;
					ss[i]=s;
					i=17;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 16:
					j=17;
					ss[i]=s;
					i=18;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 17:
					j=18;
					ss[i]=s;
					i=19;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 18:
					j=19;
					ss[i]=s;
					i=20;
					ss = strings;				
					cs = decodeChars("");
					continue;	
				case 19:
					j=20;
					ss[i]=s;
					i=21;
					ss = strings;					
					cs = decodeChars("");
					continue;
				case 20:
					j=21;
					ss[i]=s;
					i=22;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 21:
					j=22;
					ss[i]=s;
					i=23;
					ss = strings;
					cs = decodeChars("");
					continue;	
				case 22:
					j=23;
					ss[i]=s;
					i=24;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 23:
					j=24;
					ss[i]=s;
					i=25;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 24:
					j=25;
					ss[i]=s;
					i=26;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 25:
					j=26;
					ss[i]=s;
					i=27;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 26:
					j=27;
					ss[i]=s;
					i=28;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 27:
					j=28;
					ss[i]=s;
					i=29;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 28:
					j=29;
					ss[i]=s;
					i=30;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 29:
					j=30;
					ss[i]=s;
					i=31;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 30:
					j=31;
					ss[i]=s;
					i=32;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 31:
					j=32;
					ss[i]=s;
					i=33;
					ss = strings;
					cs = decodeChars("");
					continue;
				case 32:
					ss[i]=s;
					break;
			}
			break;
		}
		
		STRINGS = strings;
		NULL_BOX = new CipherBox();
		debug = Debug.getInstance(decodeString(decodeChars("")));
	}

   /**
    * Turns the string into its own char array, XORing a lone character with a fixed key; longer
    * arrays are returned unchanged for decodeString.
    */
   private static char[] decodeChars(String s)
   {
      char[] ss = s.toCharArray();
      int len = ss.length;
      if (len < 2)
         if (len == 1)
            ss[0] ^= 69;         
      return ss;
   }

   /**
    * XORs each character in place with a key chosen by its index modulo 5, then returns the
    * interned String, so equal results share one instance.
    */
   private static String decodeString(char[] ss)
   {
      int len = ss.length;
      int i = 0;
      while (i < len)
      {
         char c = ss[i];
         int k;
         switch (i % 5)
         {
            case 0:
               k = 116;
               break;
            case 1:
               k = 40;
               break;
            case 2:
               k = 3;
               break;
            case 3:
               k = 29;
               break;
            default:
               k = 69;
               break;
         }
         ss[i] = (char) (c ^ k);
         i++;
      }
      return new String(ss).intern();
   }

}
