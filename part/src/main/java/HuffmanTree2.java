// Huffman tree for one alphabet: symbol frequencies, code lengths and codes.

final class HuffmanTree2 {

  private BitWriter bitWriter;

  /**
   * Per-symbol counts, set by the caller or by another tree's countCodeLengths, and consumed by
   * buildTree.
   */
  short freq[];
  private short[] codes;
  /**
   * Bit length per symbol, where 0 means the symbol gets no code.
   */
  byte[] lengths;
  /**
   * Entry b-1 counts the leaves with bit length b.
   */
  private int[] bitLengthCounts;
  private int minCodes;
  int symbolCount; // symbolCount >= minCodes, as symbolCount = max(max number + 1, minCodes)
  private int maxBits;
  private int elementCount;

  /**
   * codes and lengths stay null until buildTree or assignCodes runs, or until setData supplies
   * them.
   */
  HuffmanTree2(int maxCodes, int minCodes, int maxBits, BitWriter bitWriter) {

    this.bitWriter = bitWriter;

    this.minCodes = minCodes;
    this.maxBits = maxBits;

    this.elementCount = maxCodes;

    freq = new short[elementCount];
    bitLengthCounts = new int[maxBits];
  }

  /**
   * The sum of freq times length gives the encoded size in bits, e.g. frequency 3 at length 2 adds
   * 6. lengths must already be set.
   */
  public final int calcTotalCost() {
    int cost = 0;
    for (int i = 0; i < elementCount; i++)
      cost += freq[i] * lengths[i];

    return cost;
  }

  /**
   * After clear, buildTree must run again before calcTotalCost or writeSymbol.
   */
  public final void clear() {
    for (int i = elementCount - 1; i >= 0; i--)
      freq[i] = 0;

    codes = null;
    lengths = null;
  }

  /**
   * Codes are stored as shorts, so the mask drops sign extension before the length-limited write.
   */
  public final void writeSymbol(int code) {
    bitWriter.writeBits(codes[code] & 0xffff, lengths[code]);
  }

  public final void setData(short[] codes, byte[] lengths) {
    this.codes = codes;
    this.lengths = lengths;
  }

  /**
   * Canonical code assignment in a 16-bit left-aligned space, where a length-b code occupies
   * 1<<(16-b) units. For lengths {1,2,2}: nextCode[0]=0 and nextCode[1]=32768, so the symbols get
   * 0, 32768 and 49152 before BitWriter.toCode.
   */
  public final void assignCodes() {
    int nextCode[] = new int[maxBits];
    int code = 0;
    codes = new short[elementCount];

    for (int bits = 0; bits < maxBits; bits++) {
      nextCode[bits] = code;
      code += bitLengthCounts[bits] << (15 - bits);
    }
    for (int symbol = 0; symbol < symbolCount; symbol++) {
      int bits;

      if ((bits = lengths[symbol]) > 0) {
        codes[symbol] = BitWriter.toCode(nextCode[bits - 1]);
        nextCode[bits - 1] += 1 << (16 - bits);
      }
    }
  }

  public final void buildTree() {

    int[] heap = new int[elementCount];

    int n = 0;
    int max = 0;

    /* build a min-heap of the used symbols, ordered by frequency */
    for (int i = 0; i < elementCount; i++) {
      // Each symbol with a nonzero frequency is inserted into a min-heap by sifting up, and max
      // ends as the highest used symbol.
      int freq;
      if ((freq = this.freq[i]) != 0) {
        int j = n++;
        int k;
        while ((j > 0)
            && (freq < this.freq[heap[k = (j - 1) / 2]])) {
          heap[j] = heap[k];
          j = k;
        }
        heap[j] = i;
        max = i;
      }
    }

    // At least two leaves are needed for a tree. With no used symbols, 1 and 2 are added; with
    // only symbol 5 used, 0 is added. The padded symbols have zero frequency but still get length
    // 1.
    while (n < 2) {
      heap[n++] = (max < 2) ? (++max) : 0;
    }

    this.symbolCount = Math.max(max + 1, minCodes);

    // Each node takes two ints: a leaf stores (symbol, -1), and an internal node stores its two
    // child node indexes. n leaves make 2n-1 nodes.
    int[] tree = new int[n * 4 - 2];
    int[] val = new int[n * 2 - 1];
    int last = n;
    for (int i = 0; i < n; i++) {
      int j = heap[i];
      tree[i * 2] = j;
      tree[i * 2 + 1] = -1;
      // The high bits hold the frequency and the low byte holds the subtree depth. A merged node
      // gets the summed frequency and depth max(d1,d2)+1, so equal frequencies favour shallower
      // subtrees.
      val[i] = this.freq[j] << 8;
      // The heap now holds node indexes. Leaf i sits where its symbol sat, so the min-heap order
      // still holds.
      heap[i] = i;
    }

    // Each pass removes the two smallest nodes and merges them into a new node. The heap shrinks
    // by one per pass until only the root is left.
    do {
      int first = heap[0];
      int j = heap[--n];
      // adjust heap: move the hole down to a leaf, then lift j into place
      {
        int i = 0, child;
        while ((child = 2 * i + 1) < n) {

          if (child + 1 < n && (val[heap[child]] > val[heap[child + 1]]))
            child++;

          heap[i] = heap[child];
          i = child;
        }

        int val2 = val[j];
        int parent;
        while (i > 0 && val[heap[parent = (i - 1) / 2]] > val2) {
          heap[i] = heap[parent];
          i = parent;
        }

        heap[i] = j;
      }
      // After the removal, the root is the second smallest node.
      int second = heap[0];

      int newnode = last++;
      tree[newnode * 2] = first;
      tree[newnode * 2 + 1] = second;
      val[newnode] = (val[first] + val[second] - Math.min(
          val[first] & 0xff, val[second] & 0xff)) + 1;

      // put the new node into the heap
      {
        // The new node replaces second at the root and is sifted into place, keeping the heap size
        // n.
        int i = 0;
        int child;

        while ((child = 2 * i + 1) < n) {

          if (child + 1 < n && val[heap[child]] > val[heap[child + 1]])
            child++;
          heap[i] = heap[child];
          i = child;
        }

        int val2 = val[newnode];
        int parent;
        while (i > 0 && val[heap[parent = (i - 1) / 2]] > val2) {
          heap[i] = heap[parent];
          i = parent;
        }
        heap[i] = newnode;
      }
    } while (n > 1);

    lengths = new byte[this.elementCount];
    // last equals 2*leaves - 1, so this recovers the leaf count.
    int numChilds = (last + 1) / 2;

    /* First calc bit length */
    int overflow = 0;
    for (int i = 0; i < maxBits; i++)
      bitLengthCounts[i] = 0;
    int[] lens = new int[tree.length / 2];

    lens[lens.length - 1] = 0;

    // Parents have higher indexes than children, so walking downward from the root gives each
    // child its parent's depth plus one. Depths are capped at maxBits, and overflow counts each
    // capped pair.
    for (int i = tree.length / 2 - 1; i >= 0; i--) {
      if (tree[i * 2 + 1] != -1) {
        int bitLength;
        if ((bitLength = lens[i] + 1) > maxBits) {
          bitLength = maxBits;
          overflow++;
        }
        lens[tree[i * 2 + 1]] = lens[tree[i * 2]] = bitLength;
      } else {
        /* A leaf node */
        int bitLength = lens[i];
        // Every leaf has length at least 1 because the root is always internal.
        bitLengthCounts[bitLength - 1]++;
        lengths[tree[i * 2]] = (byte) lens[i];
      }
    }

    if (overflow == 0)
      return;

    // The counts are rebalanced by moving leaves from a shorter length toward maxBits, with each
    // move paying off part of the overflow.
    int incrBitLen = maxBits - 1;
    do {
      /* Find the first bit length which could increase: */
      while (bitLengthCounts[--incrBitLen] == 0)
        /*
         * nothing
         */;

      do {
        /*
         * Move this node one down and remove a corresponding amount of overflow
         * nodes.
         */
        bitLengthCounts[incrBitLen]--;
        bitLengthCounts[++incrBitLen]++;
        overflow -= 1 << (maxBits - 1 - incrBitLen);
      } while (overflow > 0 && incrBitLen < maxBits - 1);

      // Any excess paid off is returned between the two longest lengths.
      if (overflow <= 0) {
        /*
         * Give back what was moved too far, then reassign the lengths to the
         * leaves.
         */
        bitLengthCounts[maxBits - 1] += overflow;
        bitLengthCounts[maxBits - 2] -= overflow;

        // The walk starts at the children of the first internal node and goes in creation order,
        // so leaves merged earliest receive the longest lengths first.
        int nodePtr = 2 * numChilds;
        for (int bits = maxBits; bits != 0; bits--) {
          int lengthNumber = bitLengthCounts[bits - 1];
          while (lengthNumber > 0) {
            int child = 2 * tree[nodePtr++];
            if (tree[child + 1] == -1) {
              /* We found another leaf */
              lengths[tree[child]] = (byte) bits;
              lengthNumber--;
            }
          }
        }
        return;
      }
    } while (true);
  }

  /**
   * Tallies the lengths as a run-length code in tree.freq. Symbols 16 to 18 stand for a repeat of
   * the previous length 3-6 times, zeros 3-10 times and zeros 11-138 times. For lengths 5,5,5,5,5,
   * the first 5 is counted alone and the four repeats count as one 16; twelve zeros count as one
   * 18.
   */
  public final void countCodeLengths(HuffmanTree2 tree) {
    int count, max_count;
    byte curlen, /* length of current code */
    prevlen = -1; /* length of previous code */
    int i = 0;

    while (i < symbolCount) {
      count = 1;
      curlen = lengths[i];
      if (curlen == 0) {
        max_count = 138;
      } else {
        max_count = 6;
        if (prevlen != curlen) {
          tree.freq[curlen]++;
          count = 0;
        }
      }

      prevlen = curlen;
      i++;

      while (i < symbolCount && prevlen == lengths[i]) {
        i++;
        if (++count >= max_count)
          break;
      }

      // Runs shorter than three are counted as literal lengths. count is 0 when a new nonzero
      // length had no repeats.
      if (count < 3) {
        tree.freq[prevlen] += count;
      } else if (prevlen != 0) {
        tree.freq[16]++;
      } else if (count <= 10) {
        tree.freq[17]++;
      } else
        tree.freq[18]++;
    }
  }

  /**
   * Must make the same run choices as countCodeLengths so the emitted symbols match the counted
   * frequencies, and tree needs codes assigned first.
   */
  public final void writeCodeLengths(HuffmanTree2 tree) {
    int count, /* repeat count of the current code */
    max_count; /* max repeat count */
    byte curlen, /* length of current code */
    prevlen = -1; /* length of previous code */
    int i = 0;
    while (i < symbolCount) {
      count = 1; /* count of current code */
      curlen = lengths[i];
      if (curlen == 0) {
        max_count = 138;
      } else {
        max_count = 6;
        if (prevlen != curlen) {
          tree.writeSymbol(curlen);
          count = 0;
        }
      }
      prevlen = curlen;

      i++;

      while (i < symbolCount && prevlen == lengths[i]) {
        i++;
        if (++count >= max_count)
          break;
      }

      if (count < 3) {
        while (count-- > 0)
          tree.writeSymbol(prevlen);
      } else if (prevlen != 0) {
        tree.writeSymbol(16);
        // The extra bits carry the run length minus its minimum: 2 bits for 3-6 repeats, 3 bits
        // for 3-10 zeros, and 7 bits for 11-138 zeros. For example, twelve zeros emit 18 followed
        // by 1.
        bitWriter.writeBits(count - 3, 2);
      } else if (count <= 10) {
        tree.writeSymbol(17);
        bitWriter.writeBits(count - 3, 3);
      } else {
        tree.writeSymbol(18);
        bitWriter.writeBits(count - 11, 7);
      }

    }
  }
}
