/*
 * Works out the file name of the reference FASTA that a CRAM file was encoded against, using only
 * its SAM header. The public entry point tries three sources in turn, each returning an empty
 * string when it has no answer so the next can be tried: a UR tag shared by every
 * sequence-dictionary record, then the `--ht-reference=` argument of the "Hash Table Build"
 * program record's command line, then a fixed fallback name. Both real sources keep only the last
 * path segment, so directories are dropped.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

public class CramRefUtil
{
    /**
     * Used only when neither the UR tags nor the hash table command line produce a name.
     */
    private static final String DEFAULT_CRAM_REF_FILENAME = "default.fa";

    /**
     * Matched against each program record's group ID after the ID is trimmed, so surrounding
     * spaces in the header still match.
     */
    private static final String HASH_TABLE_PROGRAM_GROUP_ID = "Hash Table Build";
    /**
     * Splitting on runs of whitespace means repeated spaces or tabs never produce a token that
     * hides the reference argument.
     */
    private static final Pattern HASH_TABLE_COMMAND_SEPARATOR = Pattern.compile("\\s+");
    private static final String HASH_TABLE_REFERENCE_PREFIX = "--ht-reference=";


    /**
     * Resolution order is the reference UR tags first, then the hash table builder's command line,
     * then DEFAULT_CRAM_REF_FILENAME. The result is never empty.
     */
    public static String cramRefFilenameFromHeader(SAMFileHeader header)
    {
        // An empty string here means no sequence dictionary, no shared UR tag, or a tag that
        // reduced to nothing, and it triggers the next source.
        String cramRefFilename = cramRefFilenameFromRefSeqs(header);
        if(cramRefFilename.isEmpty())
        {
            cramRefFilename = cramRefFilenameFromHashTable(header);
            if(cramRefFilename.isEmpty())
            {
                cramRefFilename = CramRefUtil.DEFAULT_CRAM_REF_FILENAME;
            }
        }
        return cramRefFilename;
    }

    /**
     * An empty dictionary is checked first because uriTagFromRefSeqs reads element 0
     * unconditionally.
     */
    private static String cramRefFilenameFromRefSeqs(SAMFileHeader header)
    {
        List<SAMSequenceRecord> refSeqs = header.getSequenceDictionary().getSequences();
        String cramRefFilename;
        if(refSeqs.isEmpty())
        {
            cramRefFilename = "";
        }
        else
        {
            String uriTag = CramRefUtil.uriTagFromRefSeqs(refSeqs);
            if(uriTag.isEmpty())
            {
                cramRefFilename = "";
            }
            else
            {
                cramRefFilename = CramRefUtil.filenameFromUriTag(uriTag);
            }
        }
        return cramRefFilename;
    }

    private static String uriTagFromRefSeqs(List<SAMSequenceRecord> refSeqs)
    {
        String uriTag = CramRefUtil.uriTagOrEmptyFromRefSeq(refSeqs.get(0));
        // The loop stops as soon as the tag has become empty, since no later record can restore
        // it.
        for(int refSeqIndex=1; !uriTag.isEmpty() && refSeqIndex<refSeqs.size(); refSeqIndex++)
        {
            String uriTagToCheck = CramRefUtil.uriTagOrEmptyFromRefSeq(refSeqs.get(refSeqIndex));
            if(!uriTag.equals(uriTagToCheck))
            {
                uriTag = "";
            }
        }
        return uriTag;
    }

    /**
     * A missing attribute becomes an empty string, so a record without UR behaves like a mismatch
     * in the comparison loop.
     */
    private static String uriTagOrEmptyFromRefSeq(SAMSequenceRecord refSeq)
    {
        String uriTag = refSeq.getAttribute("UR");
        if(uriTag == null)
        {
            uriTag = "";
        }
        return uriTag;
    }

    private static String filenameFromUriTag(String uriTag)
    {
        int slashIndex = uriTag.lastIndexOf('/');
        String filename;
        if((slashIndex == -1) || (slashIndex == (uriTag.length()-1)))
        {
            filename = uriTag;
        }
        else
        {
            filename = uriTag.substring(slashIndex+1);
        }
        return filename;
    }

    /**
     * A missing hash table program record, or one without a command line, gives an empty string so
     * the caller falls back to the default name.
     */
    private static String cramRefFilenameFromHashTable(SAMFileHeader header)
    {
        String cramRefFilename = "";
        Optional<SAMProgramRecord> optHashTableProgram = getHashTableProgramRecordIfAvailable(header);
        if(optHashTableProgram.isPresent())
        {
            String commandLine = optHashTableProgram.get().getCommandLine();
            if(commandLine != null)
            {
                cramRefFilename = cramRefFilenameFromCommandLine(commandLine);
            }
        }
        return cramRefFilename;
    }

    /**
     * Returns the first record whose trimmed group ID matches; later matching records are ignored.
     */
    private static Optional<SAMProgramRecord> getHashTableProgramRecordIfAvailable(SAMFileHeader header)
    {
        Optional<SAMProgramRecord> optHashTableProgram = Optional.empty();
        List<SAMProgramRecord> programRecords = header.getProgramRecords();
        for(int recordIndex=0; !optHashTableProgram.isPresent() && recordIndex<programRecords.size(); recordIndex++)
        {
            SAMProgramRecord programRecord = programRecords.get(recordIndex);
            String trimmedGroupId = programRecord.getProgramGroupId().trim();

            // See if the program was the hash table builder...
            if(HASH_TABLE_PROGRAM_GROUP_ID.equals(trimmedGroupId))
            {
                optHashTableProgram = Optional.of(programRecord);
            }
        }
        return optHashTableProgram;
    }

    /**
     * Scans tokens left to right and stops at the first one that yields a non-empty name. A bare
     * `--ht-reference=` gives an empty name, so scanning continues past it.
     */
    private static String cramRefFilenameFromCommandLine(String commandLine)
    {
        // Attempt to find its reference file in the command line...
        String cramRefFilename = "";
        String[] splitCommandLine = HASH_TABLE_COMMAND_SEPARATOR.split(commandLine);
        for(int tokenIndex=0; cramRefFilename.isEmpty() && tokenIndex<splitCommandLine.length; tokenIndex++)
        {
            String commandToken = splitCommandLine[tokenIndex];
            cramRefFilename = filenameOrEmptyFromCommandToken(commandToken);
        }
        return cramRefFilename;
    }

    /**
     * Uses the same last-segment rule as filenameFromUriTag: `--ht-reference=/refs/hg38.fa` gives
     * `hg38.fa`, while `--ht-reference=/refs/` keeps `/refs/` whole.
     */
    private static String filenameOrEmptyFromCommandToken(String commandToken)
    {
        String filename = "";
        if(commandToken.startsWith(HASH_TABLE_REFERENCE_PREFIX))
        {
            String refPath = commandToken.substring(HASH_TABLE_REFERENCE_PREFIX.length());
            int slashIndex = refPath.lastIndexOf('/');
            if((slashIndex == -1) || (slashIndex == (refPath.length()-1)))
            {
                filename = refPath;
            }
            else
            {
                filename = refPath.substring(slashIndex+1);
            }
        }
        return filename;
    }
}
