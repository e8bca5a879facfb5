/*
 * Checks how cramRefFilenameFromHeader picks a reference filename from a header. A UR tag shared
 * by every sequence wins, and its last path part is the result. Failing that, the first non-empty
 * --ht-reference value on the hash-table-build program record's command line is used. With neither
 * source, the result is default.fa.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMSequenceRecord;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CramRefUtilTest
{
    /**
     * Builds one 100-base sequence per argument, named chr0, chr1 and so on; a null argument
     * leaves that sequence without a UR tag.
     */
    private static SAMFileHeader headerWithUriTags(String... uriTags)
    {
        SAMFileHeader header = new SAMFileHeader();
        for(int refSeqIndex=0; refSeqIndex<uriTags.length; refSeqIndex++)
        {
            SAMSequenceRecord refSeq = new SAMSequenceRecord("chr" + refSeqIndex, 100);
            if(uriTags[refSeqIndex] != null)
            {
                refSeq.setAttribute("UR", uriTags[refSeqIndex]);
            }
            header.addSequence(refSeq);
        }
        return header;
    }

    /**
     * The program record ID keeps its surrounding spaces, and its command line is the fallback
     * source the lookup reads.
     */
    private static SAMFileHeader withHashTableProgram(SAMFileHeader header, String commandLine)
    {
        SAMProgramRecord programRecord = new SAMProgramRecord(" Hash Table Build ");
        programRecord.setCommandLine(commandLine);
        header.addProgramRecord(programRecord);
        return header;
    }

    @Test
    void sharedUriTagGivesItsLastPathPart()
    {
        // Both UR tags are equal, so hg38.fa wins over the command line's other.fa.
        SAMFileHeader header = withHashTableProgram(headerWithUriTags("file:///refs/hg38.fa", "file:///refs/hg38.fa"),
                "build --ht-reference=/refs/other.fa");
        assertEquals("hg38.fa", CramRefUtil.cramRefFilenameFromHeader(header));
    }

    @Test
    void differingOrMissingUriTagFallsToHashTableCommandLine()
    {
        // The empty first value is skipped and the later later.fa is ignored, so each case below
        // expects hash.fa.
        String commandLine = " build --ht-reference= --ht-reference=/refs/hash.fa --ht-reference=/refs/later.fa";
        assertEquals("hash.fa", CramRefUtil.cramRefFilenameFromHeader(
                withHashTableProgram(headerWithUriTags("/refs/a.fa", "/refs/b.fa"), commandLine)));
        assertEquals("hash.fa", CramRefUtil.cramRefFilenameFromHeader(
                withHashTableProgram(headerWithUriTags(null, "/refs/a.fa"), commandLine)));
    }

    @Test
    void emptyDictionaryOrNeitherSourceGivesDefault()
    {
        assertEquals("default.fa", CramRefUtil.cramRefFilenameFromHeader(new SAMFileHeader()));
        // A UR tag on only one sequence fails the shared-tag rule, and an empty --ht-reference
        // value gives nothing, so the default is returned.
        assertEquals("default.fa", CramRefUtil.cramRefFilenameFromHeader(
                withHashTableProgram(headerWithUriTags("/refs/a.fa", null), "build --ht-reference=")));
    }
}
