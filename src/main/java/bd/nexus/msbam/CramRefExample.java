/*
 * Reads a BAM or CRAM file named on the command line, after a build directory, and prints its
 * records. The build directory's reference manager first gets a chance to set a CRAM reference on
 * the reader factory. The program then prints the reference filename taken from the header,
 * followed by one tab-separated line per record.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Example caller: reads a BAM/CRAM file with the CRAM reference found under a build directory.
 * Arguments: BUILD_DIR FILE.
 */
public class CramRefExample
{
    public static void main(String[] args) throws IOException
    {
        Path buildDir = Paths.get(args[0]);
        Path samFile = Paths.get(args[1]);
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault();
        // This must run before open, because a reader takes the factory's settings at the moment
        // it is opened.
        MsCramRefManager.create(buildDir).addCramRefToReaderIfNeeded(readerFactory, samFile);
        try(SamReader reader = readerFactory.open(samFile))
        {
            System.out.println(CramRefUtil.cramRefFilenameFromHeader(reader.getFileHeader()));
            for(SAMRecord record : reader)
            {
                // Each line holds the read name, then contig:start, then the read bases.
                System.out.println(record.getReadName() + "\t" + record.getContig() + ":" + record.getAlignmentStart()
                                   + "\t" + record.getReadString());
            }
        }
    }
}
