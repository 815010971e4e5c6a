/*
 * Computes a 64-byte SHA-512 hash over data streamed in through update, keeping eight 64-bit
 * chaining words a to h that compress folds each 128-byte block into. update passes input to the
 * base class's bufferInput along with this class's block buffer. digest builds the 0x80 byte, zero
 * fill and 128-bit bit length, pushes them through update like ordinary data, writes the chaining
 * words big-endian and resets. writeDigest shortens the output for Sha512_224 and Sha384Digest.
 */
package com.rsa.jcm.ec;

public class Sha512Digest extends BlockHashBase {
    public static final byte ALGORITHM_ID = 53;
    /**
     * Chaining words a to h are set by initState and advanced by compress through feed-forward
     * addition. They carry the hash state from block to block until writeDigest emits them.
     */
    long a;
    long b;
    long c;
    long d;
    long e;
    long f;
    long g;
    long h;
    /**
     * Message schedule holding the block's 16 words and then 64 derived words, one per round;
     * compress rewrites it in full for every block.
     */
    private long[] w = new long[NUM_W];
    /**
     * Block-sized buffer that update hands to bufferInput for gathering input.
     */
    private byte[] buffer = new byte[BLOCKSIZE];
    
    private static final long INIT_A = 7640891576956012808L;
    private static final long INIT_B = -4942790177534073029L;
    private static final long INIT_C = 4354685564936845355L;
    private static final long INIT_D = -6534734903238641935L;
    private static final long INIT_E = 5840696475078001361L;
    private static final long INIT_F = -7276294671716946913L;
    private static final long INIT_G = 2270897969802886507L;
    private static final long INIT_H = 6620516959819538809L;
    
    private static final int RESULT_BYTES = 64;
    /**
     * Must stay a power of two, because digest reduces the buffered offset with & (BLOCKSIZE-1)
     * and update passes BLOCKSIZE-1 as well.
     */
    protected static final int BLOCKSIZE = 128;
    /**
     * Number of 64-bit words read straight from each block; the schedule extends past it to NUM_W.
     */
    private static final int NB = 16;
    private static final int NUM_ROUNDS = 80;
    private static final int NUM_W = 80;
    private static final int NUM_H = 80;
    private static final long[] k = new long[]{
    		4794697086780616226L, 8158064640168781261L, -5349999486874862801L,
    		-1606136188198331460L, 4131703408338449720L, 6480981068601479193L, -7908458776815382629L,
    		-6116909921290321640L, -2880145864133508542L, 1334009975649890238L, 2608012711638119052L,
    		6128411473006802146L, 8268148722764581231L, -9160688886553864527L, -7215885187991268811L,
    		-4495734319001033068L, -1973867731355612462L, -1171420211273849373L, 1135362057144423861L,
    		2597628984639134821L, 3308224258029322869L, 5365058923640841347L, 6679025012923562964L,
    		8573033837759648693L, -7476448914759557205L, -6327057829258317296L, -5763719355590565569L,
    		-4658551843659510044L, -4116276920077217854L, -3051310485924567259L, 489312712824947311L,
    		1452737877330783856L, 2861767655752347644L, 3322285676063803686L, 5560940570517711597L,
    		5996557281743188959L, 7280758554555802590L, 8532644243296465576L, -9096487096722542874L,
    		-7894198246740708037L, -6719396339535248540L, -6333637450476146687L, -4446306890439682159L,
    		-4076793802049405392L, -3345356375505022440L, -2983346525034927856L, -860691631967231958L,
    		1182934255886127544L, 1847814050463011016L, 2177327727835720531L, 2830643537854262169L,
    		3796741975233480872L, 4115178125766777443L, 5681478168544905931L, 6601373596472566643L,
    		7507060721942968483L, 8399075790359081724L, 8693463985226723168L, -8878714635349349518L,
    		-8302665154208450068L, -8016688836872298968L, -6606660893046293015L, -4685533653050689259L,
    		-4147400797238176981L, -3880063495543823972L, -3348786107499101689L, -1523767162380948706L,
    		-757361751448694408L, 500013540394364858L, 748580250866718886L, 1242879168328830382L, 1977374033974150939L,
    		2944078676154940804L, 3659926193048069267L, 4368137639120453308L, 4836135668995329356L,
    		5532061633213252278L, 6448918945643986474L, 6902733635092675308L, 7801388544844847127L};
    
    public Sha512Digest(ProviderContext ctx)
    {
    	super(ctx);
    }
    
    public int getDigestSize(){       
        return RESULT_BYTES;
    }
    
    public byte getAlgorithmId() {
    	return ALGORITHM_ID;
    }
    
    /**
     * Loads the fixed starting chaining values, which compress needs in place before the first
     * block of a message.
     */
    protected void initState(){
    	a =  INIT_A;
    	b =  INIT_B;
    	c =  INIT_C;
    	d =  INIT_D;
    	e =  INIT_E;
    	f =  INIT_F;
    	g =  INIT_G;
    	h =  INIT_H;
    }

    /**
     * Also used by digest to push the padding through, so padding bytes travel the same path as
     * message bytes.
     */
    public void update(byte[] message,int mesOff,int mesLength)
    {
    	this.bufferInput(message, mesOff, mesLength, BLOCKSIZE-1, BLOCKSIZE, this.buffer);
    }
    
    public int digest(byte[] result,int resultOff) {
        // Two halves of the 128-bit bit count: index 0 is the high word, index 1 the low.
        long[] mesLenInBits = new long[2];
        //padding: 0x80, zeros, then the 128-bit message length
        byte[] padding = new byte[BLOCKSIZE+16];
        // delta is the room left in the current block. Padding needs the 0x80 byte plus 16 length
        // bytes, 17 in all, so with 16 or fewer left a whole extra block is added. Example: 100
        // bytes buffered gives delta 28, filling one block; 115 buffered gives 13, raised to 141,
        // and 115 + 141 = 256 closes two blocks.
        int delta = BLOCKSIZE - (this.bufferOffset & (BLOCKSIZE-1));
        if(delta<=16) delta += BLOCKSIZE;
        // target is the total padding length, from 17 (111 bytes buffered) up to 144 (112
        // buffered), which is why padding holds BLOCKSIZE+16 bytes.
        int target=delta;
        padding[0]=((byte)0x80);
        // The loop zeroes indices 1 to target-16, everything between the 0x80 byte and the length
        // field.
        delta--;
        while(delta>15){
        	padding[delta-15]=0;
        	delta--;
        }
        //calculate BIT length of the message from byteCount[0] and byteCount[1]
		byteCount[1]+=this.bufferOffset;
		// A wrap in the low word is detected by the sum ending up smaller than what was added, and
		// carries one into the high word.
		if(byteCount[1]<this.bufferOffset) byteCount[0]+=1;
		// Multiplies the byte count by 8 as a 128-bit shift, moving the low word's top three bits
		// into the high word. Example: low 0x2000000000000001 with high 0 gives high 1 and low 8.
		mesLenInBits[0] = (byteCount[0]<<3) | (byteCount[1] >>> 61);
		mesLenInBits[1] = (byteCount[1]<<3);
		//append the message length in bits to the invalid string
		padding[target-16]=(byte)(mesLenInBits[0] >>> 56);
		padding[target-15]=(byte)(mesLenInBits[0] >>> 48);
		padding[target-14]=(byte)(mesLenInBits[0] >>> 40);
		padding[target-13]=(byte)(mesLenInBits[0] >>> 32);
		padding[target-12]=(byte)(mesLenInBits[0] >>> 24);
		padding[target-11]=(byte)(mesLenInBits[0] >>> 16);
		padding[target-10]=(byte)(mesLenInBits[0] >>> 8);
		padding[target-9]=(byte)mesLenInBits[0];
        padding[target-8]=(byte)(mesLenInBits[1] >>> 56);
        padding[target-7]=(byte)(mesLenInBits[1] >>> 48);
        padding[target-6]=(byte)(mesLenInBits[1] >>> 40);
        padding[target-5]=(byte)(mesLenInBits[1] >>> 32);
        padding[target-4]=(byte)(mesLenInBits[1] >>> 24);
        padding[target-3]=(byte)(mesLenInBits[1] >>> 16);
        padding[target-2]=(byte)(mesLenInBits[1] >>> 8);        
        padding[target-1]=(byte)mesLenInBits[1];
        //process the invalid string
        update(padding,0, target);
        //write the result to result[]
		this.writeDigest(result, resultOff);
        //reset the structure
        reset();     
        return getDigestSize();
    }
    /**
     * Rotations right by 19 and 61, written as x>>>n | x<<(64-n), are xored with a plain shift
     * right by 6, which drops bits instead of wrapping them.
     */
    private static long gamma1(long x) {
    	return  (x>>>19 | x<<45) ^(x>>>61 | x<<3) ^ x>>>6;
       }
    /**
     * Same shape as gamma1, with rotations by 1 and 8 and a shift by 7.
     */
    private static long gamma0(long x) {
    	return  (x>>>1 | x<<63) ^(x>>>8 | x<<56) ^ x>>>7;
       }
    /**
     * Folds the 128-byte block at mesOff into a to h; message must hold 128 bytes from mesOff. The
     * rounds work on local copies, and the chaining words change only once, at the end.
     */
    void compress(byte[] message,int mesOff) {
        // initialise w
        for (int i = 0; i < 16; i++)
        {
            // Word i is built big-endian from bytes mesOff+8i to mesOff+8i+7; & 0xff stops sign
            // extension of negative bytes.
            int index = (i << 3) + mesOff;

            this.w[i] = ((long)(message[index] & 0xff) << 56)
                | ((long)(message[index + 1] & 0xff) << 48)
                | ((long)(message[index + 2] & 0xff) << 40)
                | ((long)(message[index + 3] & 0xff) << 32)
                | ((long)(message[index + 4] & 0xff) << 24)
                | ((long)(message[index + 5] & 0xff) << 16)
                | ((long)(message[index + 6] & 0xff) << 8)
                | ((long)(message[index + 7] & 0xff));
        }
        for (int t = NB; t < NUM_W; t++)
        {
            // Each word depends only on earlier ones, so computing in order works; long addition
            // wraps modulo 2^64.
            w[t] = gamma1(w[t-2]) + w[t-7] + gamma0(w[t-15]) + w[t-16];
        }
        long aa = a;
        long bb = b;
        long cc = c;
        long dd = d;
        long ee = e;
        long ff = f;
        long gg = g;
        long hh = h;
        // b ^ c of the current state, reused by the majority function
        long bXorC = bb ^ cc;
        int t = 0;
        // eight rounds per pass; the working variables rotate through the unrolled rounds
        while (t < NUM_ROUNDS)
        {
            // t1 adds h, the rotations of e by 14, 18 and 41, the choice e&(f^g)^g (bits of f
            // where e is 1, else g), k[t] and w[t]. t is advanced right after use, so ten passes
            // of eight unrolled rounds cover all 80.
            long t1 = hh + (((ee >>> 14 | ee << 50) ^ (ee >>> 18 | ee << 46) ^ (ee >>> 41 | ee << 23))
                    + (ee & (ff ^ gg) ^ gg) + k[t] + w[t]);
            t++;
            // The new e is d plus t1. The new a is t1 plus the rotations of a by 28, 34 and 39
            // plus the majority b ^ ((a^b) & (b^c)).
            long e1 = dd + t1;
            // a^b of this round equals b^c of the next, since the state shifts by one position.
            // Each aXorB value is therefore kept and reused as the next round's second operand.
            long aXorB1 = aa ^ bb;
            long a1 = t1 + (((aa >>> 28 | aa << 36) ^ (aa >>> 34 | aa << 30) ^ (aa >>> 39 | aa << 25))
                    + (bb ^ aXorB1 & bXorC));

            // In this round gg plays h, e1 plays e and a1 plays a; every later round shifts the
            // roles by one more.
            long t2 = gg + (((e1 >>> 14 | e1 << 50) ^ (e1 >>> 18 | e1 << 46) ^ (e1 >>> 41 | e1 << 23))
                    + (e1 & (ee ^ ff) ^ ff) + k[t] + w[t]);
            t++;
            long e2 = cc + t2;
            long aXorB2 = a1 ^ aa;
            long a2 = t2 + (((a1 >>> 28 | a1 << 36) ^ (a1 >>> 34 | a1 << 30) ^ (a1 >>> 39 | a1 << 25))
                    + (aa ^ aXorB2 & aXorB1));

            long t3 = ff + (((e2 >>> 14 | e2 << 50) ^ (e2 >>> 18 | e2 << 46) ^ (e2 >>> 41 | e2 << 23))
                    + (e2 & (e1 ^ ee) ^ ee) + k[t] + w[t]);
            t++;
            long e3 = bb + t3;
            long aXorB3 = a2 ^ a1;
            long a3 = t3 + (((a2 >>> 28 | a2 << 36) ^ (a2 >>> 34 | a2 << 30) ^ (a2 >>> 39 | a2 << 25))
                    + (a1 ^ aXorB3 & aXorB2));

            long t4 = ee + (((e3 >>> 14 | e3 << 50) ^ (e3 >>> 18 | e3 << 46) ^ (e3 >>> 41 | e3 << 23))
                    + (e3 & (e2 ^ e1) ^ e1) + k[t] + w[t]);
            t++;
            long e4 = aa + t4;
            long aXorB4 = a3 ^ a2;
            long a4 = t4 + (((a3 >>> 28 | a3 << 36) ^ (a3 >>> 34 | a3 << 30) ^ (a3 >>> 39 | a3 << 25))
                    + (a2 ^ aXorB4 & aXorB3));

            long t5 = e1 + (((e4 >>> 14 | e4 << 50) ^ (e4 >>> 18 | e4 << 46) ^ (e4 >>> 41 | e4 << 23))
                    + (e4 & (e3 ^ e2) ^ e2) + k[t] + w[t]);
            t++;
            // From the fifth round on, results go back into the loop variables: hh, dd, then gg,
            // cc, ff, bb, ee and aa. After eight rounds each name again holds its own position, so
            // the next pass starts unchanged.
            hh = a1 + t5;
            long aXorB5 = a4 ^ a3;
            dd = t5 + (((a4 >>> 28 | a4 << 36) ^ (a4 >>> 34 | a4 << 30) ^ (a4 >>> 39 | a4 << 25))
                    + (a3 ^ aXorB5 & aXorB4));

            long t6 = e2 + (((hh >>> 14 | hh << 50) ^ (hh >>> 18 | hh << 46) ^ (hh >>> 41 | hh << 23))
                    + (hh & (e4 ^ e3) ^ e3) + k[t] + w[t]);
            t++;
            gg = a2 + t6;
            long aXorB6 = dd ^ a4;
            cc = t6 + (((dd >>> 28 | dd << 36) ^ (dd >>> 34 | dd << 30) ^ (dd >>> 39 | dd << 25))
                    + (a4 ^ aXorB6 & aXorB5));

            long t7 = e3 + (((gg >>> 14 | gg << 50) ^ (gg >>> 18 | gg << 46) ^ (gg >>> 41 | gg << 23))
                    + (gg & (hh ^ e4) ^ e4) + k[t] + w[t]);
            t++;
            ff = a3 + t7;
            long aXorB7 = cc ^ dd;
            bb = t7 + (((cc >>> 28 | cc << 36) ^ (cc >>> 34 | cc << 30) ^ (cc >>> 39 | cc << 25))
                    + (dd ^ aXorB7 & aXorB6));

            long t8 = e4 + (((ff >>> 14 | ff << 50) ^ (ff >>> 18 | ff << 46) ^ (ff >>> 41 | ff << 23))
                    + (ff & (gg ^ hh) ^ hh) + k[t] + w[t]);
            t++;
            ee = a4 + t8;
            // bXorC is refreshed from the new b and c for the first round of the next pass.
            bXorC = bb ^ cc;
            aa = t8 + (((bb >>> 28 | bb << 36) ^ (bb >>> 34 | bb << 30) ^ (bb >>> 39 | bb << 25))
                    + (cc ^ bXorC & aXorB7));
        }
        // Each block's result is added onto the chaining words it started from.
        a = a + aa;
        b = b + bb;
        c = c + cc;
        d = d + dd;
        e = e + ee;
        f = f + ff;
        g = g + gg;
        h = h + hh;    
	}
	/**
	 * Writes the state big-endian. Subclass type decides the length, and the first matching check
	 * wins: Sha512_224 gets 28 bytes, Sha384Digest 48, and all others 64. out
	 * must have that many bytes from outOff.
	 */
	void writeDigest(byte[] out, int outOff)
	{
	    out[outOff++] = (byte)(a >>> 56);
	    out[outOff++] = (byte)(a >>> 48);
	    out[outOff++] = (byte)(a >>> 40);
	    out[outOff++] = (byte)(a >>> 32);
	    out[outOff++] = (byte)(a >>> 24);
	    out[outOff++] = (byte)(a >>> 16);
	    out[outOff++] = (byte)(a >>> 8);
	    out[outOff++] = (byte)(a);
	    out[outOff++] = (byte)(b >>> 56);
	    out[outOff++] = (byte)(b >>> 48);
	    out[outOff++] = (byte)(b >>> 40);
	    out[outOff++] = (byte)(b >>> 32);
	    out[outOff++] = (byte)(b >>> 24);
	    out[outOff++] = (byte)(b >>> 16);
	    out[outOff++] = (byte)(b >>> 8);
	    out[outOff++] = (byte)(b);
	    out[outOff++] = (byte)(c >>> 56);
	    out[outOff++] = (byte)(c >>> 48);
	    out[outOff++] = (byte)(c >>> 40);
	    out[outOff++] = (byte)(c >>> 32);
	    out[outOff++] = (byte)(c >>> 24);
	    out[outOff++] = (byte)(c >>> 16);
	    out[outOff++] = (byte)(c >>> 8);
	    out[outOff++] = (byte)(c);
	    out[outOff++] = (byte)(d >>> 56);
	    out[outOff++] = (byte)(d >>> 48);
	    out[outOff++] = (byte)(d >>> 40);
	    out[outOff++] = (byte)(d >>> 32);

	    if (this instanceof Sha512_224)
	    {
	        return;
	    }
	    
	    out[outOff++] = (byte)(d >>> 24);
	    out[outOff++] = (byte)(d >>> 16);
	    out[outOff++] = (byte)(d >>> 8);
	    out[outOff++] = (byte)(d);

	    out[outOff++] = (byte)(e >>> 56);
	    out[outOff++] = (byte)(e >>> 48);
	    out[outOff++] = (byte)(e >>> 40);
	    out[outOff++] = (byte)(e >>> 32);
	    out[outOff++] = (byte)(e >>> 24);
	    out[outOff++] = (byte)(e >>> 16);
	    out[outOff++] = (byte)(e >>> 8);
	    out[outOff++] = (byte)(e);
	    out[outOff++] = (byte)(f >>> 56);
	    out[outOff++] = (byte)(f >>> 48);
	    out[outOff++] = (byte)(f >>> 40);
	    out[outOff++] = (byte)(f >>> 32);
	    out[outOff++] = (byte)(f >>> 24);
	    out[outOff++] = (byte)(f >>> 16);
	    out[outOff++] = (byte)(f >>> 8);
	    out[outOff++] = (byte)(f);

	    if (this instanceof Sha384Digest)
	    {
	        return;
	    } 

	    out[outOff++] = (byte)(g >>> 56);
	    out[outOff++] = (byte)(g >>> 48);
	    out[outOff++] = (byte)(g >>> 40);
	    out[outOff++] = (byte)(g >>> 32);
	    out[outOff++] = (byte)(g >>> 24);
	    out[outOff++] = (byte)(g >>> 16);
	    out[outOff++] = (byte)(g >>> 8);
	    out[outOff++] = (byte)(g);
	    out[outOff++] = (byte)(h >>> 56);
	    out[outOff++] = (byte)(h >>> 48);
	    out[outOff++] = (byte)(h >>> 40);
	    out[outOff++] = (byte)(h >>> 32);
	    out[outOff++] = (byte)(h >>> 24);
	    out[outOff++] = (byte)(h >>> 16);
	    out[outOff++] = (byte)(h >>> 8);
	    out[outOff] = (byte)(h);	    
	}
    
    /**
     * Wipes the buffered input and the schedule, then reloads the starting chaining words, so
     * nothing derived from hashed data stays in a to h.
     */
    public void clearSensitiveData() {
		 Zeroizer.clearBytes(this.buffer);
		 Zeroizer.clearLongs(this.w);
		 this.initState();
	 }
	 
	public int getBlockSize(){
		 return BLOCKSIZE;
	}
	
	public String getAlg() {
		return "SHA512";
	}
	
	/**
	 * The copy gets its own buffer and w arrays, so feeding one digest cannot change the pending
	 * input or schedule of the other.
	 */
	public Object clone(){
		Sha512Digest digest = (Sha512Digest) super.clone();
		digest.buffer = CloneHelper.cloneBytes(this.buffer);
		digest.w = CloneHelper.cloneLongs(this.w);
		return digest;
	}
}
