/*
 * Scans a range of JVM bytecode and produces an ordered array of Block objects with successor
 * edges and exception-handler chains. scanNodes walks each instruction and records a Node for
 * every branch source and branch target in one map keyed by bytecode offset. Each target gets a
 * head Block whose refCount counts incoming references. buildFlowBlocks sorts those nodes and
 * stitches them into a contiguous block list. markRanges then links each block whose start falls
 * inside a record's range to that record's handler block, so buildBlocks must run the three steps
 * in this order.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Splits a method's bytecode into basic blocks

public class BlockBuilder {

    /**
     * Factory hook: every Block made in this class goes through this method, so a subclass can
     * return its own Block type; newBlockArray does the same for arrays.
     */
    protected Block newBlock(int index) {
        return new Block(index);
    }

    protected Block[] newBlockArray(int size) {
        return new Block[size];
    }

    /**
     * Returns null when the context has no method body; otherwise the whole code, offsets 0 to the
     * reader's length, is split, using the body's records for handler ranges.
     */
    public Block[] analyze(Context4 context) throws CodecException {
        MethodBody body = context.getBody();
        if (body == null) {
            return null;
        }
        CodeReader reader = body.getReader();
        return buildBlocks(reader, 0, reader.length(), body.getRecords());
    }

    /**
     * Receives the instruction offset, its absolute target and the instruction size, 3 for jsr and
     * 5 for jsr_w.
     */
    protected void visitJump(Map<Integer, Node> nodes, int instrIndex, int targetIndex, int opSize)
            throws CodecException {
        // Subroutine jumps (jsr, jsr_w) are rejected unless a subclass handles them
        throw new JsrException();
    }

    public Block[] buildBlocks(CodeReader reader, int start, int end,
                               RecordTable records) throws CodecException {
        Map<Integer, Node> nodes = scanNodes(reader, start, end, records);
        Block[] result = buildFlowBlocks(nodes);
        markRanges(result, records);
        return result;
    }

    private Map<Integer, Node> scanNodes(CodeReader reader, int start, int end,
                                         RecordTable records) throws CodecException {
        // Resetting before seeking makes the scan independent of where an earlier pass left the
        // reader.
        reader.reset();
        reader.seek(start);
        Map<Integer, Node> nodes = new HashMap<>();
        while (reader.hasMore()) {
            int pos = reader.nextOffset();
            if (pos >= end) {
                break;
            }
            int op = reader.opcodeAt(pos);
            // Opcodes 153 to 166, 198 and 199 are the JVM two-way conditional branches. The signed
            // 16-bit offset is relative to the opcode, so an if at offset 10 with offset 8 targets
            // 18 and falls through to 13, three bytes on. Both successors are referenced, and the
            // branch flag is false, unlike the other jumps.
            if ((153 <= op && op <= 166) || op == 198 || op == 199) {
                int targetOffset = pos + reader.shortAt(pos + 1);
                Node target = getNode(nodes, targetOffset);
                Node falltarget = getNode(nodes, pos + 3);
                Block[] succ = pairArray(target.head, falltarget.head);
                attachBlocks(nodes, pos, succ, 3, false);
                continue;
            }
            switch (op) {
                // goto (167) and goto_w (200) have one successor; jsr (168) and jsr_w (201) are
                // handed to visitJump.
                case 167:
                    linkEdge(nodes, pos, pos + reader.shortAt(pos + 1), 3);
                    break;
                case 168:
                    visitJump(nodes, pos, pos + reader.shortAt(pos + 1), 3);
                    break;
                // ret (169), the returns and athrow end a block with no successors; the size tells
                // where the next instruction starts.
                case 169:
                    attachBlocks(nodes, pos, null, 2, true);
                    break;
                case 191:
                case 172:
                case 173:
                case 174:
                case 175:
                case 176:
                case 177:
                    attachBlocks(nodes, pos, null, 1, true);
                    break;
                case 170: {
                    // tableswitch operands start at the next multiple of four after the opcode:
                    // pos 5 gives padPos 8, and pos 7 also gives 8, with no padding.
                    int padPos = (pos & 0xFFFFFFFC) + 4;
                    // From padPos the layout is default offset, low, high, then high - low + 1
                    // four-byte jump offsets; succ[0] holds the default target.
                    int low = reader.intAt(padPos + 4);
                    int high = reader.intAt(padPos + 8);
                    int count = high - low + 1;
                    Block[] succ = newBlockArray(count + 1);
                    succ[0] = getNode(nodes, pos + reader.intAt(padPos)).head;
                    int cursor = padPos + 12;
                    int blockEnd = cursor + count * 4;
                    int idx = 1;
                    for (; cursor < blockEnd; cursor += 4) {
                        succ[idx++] = getNode(nodes, pos + reader.intAt(cursor)).head;
                    }
                    // Example: pos 5 with low 0 and high 2 puts the jump table at 20 to 32, so the
                    // instruction size is 27.
                    attachBlocks(nodes, pos, succ, blockEnd - pos, true);
                    break;
                }
                case 171: {
                    int padPos = (pos & 0xFFFFFFFC) + 4;
                    // lookupswitch stores default, pair count, then pairs of match value and
                    // offset; the cursor starts on the first offset at padPos + 12 and steps 8,
                    // skipping match values.
                    int numCases = reader.intAt(padPos + 4);
                    Block[] succ = newBlockArray(numCases + 1);
                    succ[0] = getNode(nodes, pos + reader.intAt(padPos)).head;
                    int cursor = padPos + 8 + 4;
                    // blockEnd equals padPos + 8 + 8 * numCases, the end of the last pair: with
                    // padPos 8 and two pairs, offsets are read at 20 and 28 and blockEnd is 32.
                    int blockEnd = cursor + numCases * 8 - 4;
                    int idx = 1;
                    for (; cursor < blockEnd; cursor += 8) {
                        succ[idx++] = getNode(nodes, pos + reader.intAt(cursor)).head;
                    }
                    attachBlocks(nodes, pos, succ, blockEnd - pos, true);
                    break;
                }
                default:
                    if (op == 200) {
                        linkEdge(nodes, pos, pos + reader.intAt(pos + 1), 5);
                        break;
                    }
                    if (op == 201) {
                        visitJump(nodes, pos, pos + reader.intAt(pos + 1), 5);
                        break;
                    }
                    // wide followed by ret is four bytes long: the two opcodes and a two-byte
                    // local index.
                    if (op == 196 && reader.opcodeAt(pos + 1) == 169) {
                        attachBlocks(nodes, pos, null, 4, true);
                        break;
                    }
                    // Any other instruction creates no node, so it stays inside the surrounding
                    // block.
                    break;
            }
        }
        // Each record's low offset starts a block without counting as a reference, while its mid
        // offset is referenced like a jump target; markRanges later corrects that reference.
        if (records != null) {
            int i = records.size();
            while (--i >= 0) {
                getOrCreateNode(nodes, records.getLow(i), true, false);
                getNode(nodes, records.getMid(i));
            }
        }
        return nodes;
    }

    private Node attachBlocks(Map<Integer, Node> nodes, int fromIndex, Block[] succ,
                              int opSize, boolean branch) {
        // create is false, so a node that is only a branch source gets no head Block, while one
        // that is also a target keeps its own.
        Node node = getOrCreateNode(nodes, fromIndex, false, false);
        node.assign(succ, opSize, branch);
        return node;
    }

    private void linkEdge(Map<Integer, Node> nodes, int fromIndex, int toIndex, int opSize) {
        attachBlocks(nodes, fromIndex, singletonArray(getNode(nodes, toIndex).head), opSize, true);
    }

    private Node getNode(Map<Integer, Node> nodes, int index) {
        return getOrCreateNode(nodes, index, true, true);
    }

    /**
     * A node is created on demand for any offset; create gives it a head Block once, and increment
     * adds one to that Block's refCount per call, so two jumps to one offset leave refCount 2.
     */
    private Node getOrCreateNode(Map<Integer, Node> nodes, int index, boolean create,
                                 boolean increment) {
        Integer key = index;
        Node node = nodes.get(key);
        if (node == null) {
            node = new Node(index);
            nodes.put(key, node);
        }
        if (create) {
            if (node.head == null) {
                node.head = newBlock(index);
            }
            if (increment) {
                node.head.refCount++;
            }
        }
        return node;
    }

    private Block[] buildFlowBlocks(Map<Integer, Node> nodes) {
        // The order comes from Node's own compareTo.
        Node[] sorted = nodes.values().toArray(new Node[nodes.size()]);
        Arrays.sort(sorted);
        List<Block> result = new ArrayList<>();
        int i = 0;
        Block current;
        // A fresh block at offset 0 opens the list unless the first sorted node has priority 0 and
        // already owns a head Block.
        if (sorted.length <= 0 || sorted[0].priority != 0 || sorted[0].head == null) {
            current = newBlock(0);
        } else {
            current = toBlock(sorted[i++]);
        }
        result.add(current);
        while (i < sorted.length) {
            Node node = sorted[i++];
            Block nodeBlock = toBlock(node);
            // A node without a head came only from an instruction that ends a block. The current
            // block, or a new one opened right after it if it already has a length, takes its
            // length, edges and flag from that node.
            if (nodeBlock == null) {
                if (current.length > 0) {
                    current = newBlock(current.start + current.length);
                    result.add(current);
                }
                current.length = node.index + node.priority - current.start;
                current.edges = node.edges;
                current.flagged = node.queued;
            } else if (current.length == 0) {
                current.length = node.priority - current.start;
                nodeBlock.refCount++;
                current.edges = singletonArray(nodeBlock);
                result.add(nodeBlock);
                current = nodeBlock;
            } else {
                // A gap between the end of current and nodeBlock gets its own flagged block whose
                // single edge leads to nodeBlock.
                if (current.start + current.length < node.priority) {
                    Block inserted = newBlock(current.start + current.length);
                    result.add(inserted);
                    inserted.length = node.priority - inserted.start;
                    inserted.flagged = true;
                    inserted.edges = singletonArray(nodeBlock);
                }
                result.add(nodeBlock);
                current = nodeBlock;
            }
        }
        return result.toArray(newBlockArray(result.size()));
    }

    private static Block toBlock(Node node) {
        Block block = node.head;
        if (block == null) {
            return null;
        }
        // Only a node with a positive index overwrites edges, length and flag; otherwise the block
        // keeps its current values.
        if (node.index > 0) {
            block.edges = node.edges;
            block.length = node.index;
            block.flagged = node.queued;
        }
        return block;
    }

    private void markRanges(Block[] blocks, RecordTable records) throws CodecException {
        if (records == null) {
            return;
        }
        int i = records.size();
        while (--i >= 0) {
            // scanNodes counted one reference to the handler block per record; it is removed here
            // and replaced by one per covered block.
            Block target = Block.findContaining(blocks, records.getMid(i));
            int low = records.getLow(i);
            int high = records.getHigh(i);
            int catchOffset = records.getExtra(i);
            target.refCount--;
            for (int j = 0; j < blocks.length; j++) {
                Block block = blocks[j];
                int offset = block.start;
                // The range is half-open: with low 0 and high 10, blocks starting at 0 and 6 get
                // the handler, but one starting at 10 does not.
                if (low > offset || offset >= high) {
                    continue;
                }
                // The handler is pushed onto the front of the block's existing chain, and records
                // are walked from last to first.
                block.handlers = new Handler2(target, catchOffset, block.handlers);
                target.refCount++;
            }
        }
    }

    private Block[] pairArray(Block first, Block second) {
        Block[] blocks = newBlockArray(2);
        blocks[0] = first;
        blocks[1] = second;
        return blocks;
    }

    private Block[] singletonArray(Block block) {
        Block[] blocks = newBlockArray(1);
        blocks[0] = block;
        return blocks;
    }
}
