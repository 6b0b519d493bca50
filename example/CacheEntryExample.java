import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.log4j.BasicConfigurator;
import org.jalvivik.query.message.cache.CacheEntry;
import org.jalvivik.query.message.cache.Count;
import org.jalvivik.tools.crypto.signature.CertID;

/**
 * A caller of the library's public part: counts, a cache entry of responses, its copy and its XML.
 * 
 * Run from the project's folder, after the build, with the command in README.md.
 */
public class CacheEntryExample 
{
	public static void main(String[] args) throws Exception {
		// Configured before Count is first used, as Count reads its log level once at class load.
		BasicConfigurator.configure();
		// A negative count gives Count.Unknown rather than an error, as the tests also expect.
		System.out.println("valueOf(-3): " + Count.valueOf(-3));
		System.out.println("Count(2) plus 3: " + Count.valueOf(2).plus(3));
		System.out.println("Unknown plus Count(4): " + Count.Unknown.plus(Count.valueOf(4)));

		CacheEntry entry = new CacheEntry();
		entry.addResponse(1, new CertID("node-a"), "answer from a");
		// Two nodes at the same level are both kept, so level 1 holds two responses.
		entry.addResponse(1, new CertID("node-b"), "answer from b");
		entry.addResponse(2, new CertID("node-c"), "answer from c");
		System.out.println("responses: " + entry.getResponses() + " (" + entry.getNumResponses() + ")");
		// Just-added responses keep the entry fresh, so this prints false.
		System.out.println("expired after 5 s: " + entry.isExpired(5000));

		// The copy is independent: adding to it leaves the source at three responses.
		CacheEntry copy = CacheEntry.copyOf(entry);
		copy.addResponse(2, new CertID("node-d"), "answer from d");
		System.out.println("copy has " + copy.getNumResponses() + ", source still has " + entry.getNumResponses());

		Marshaller marshaller = JAXBContext.newInstance(CacheEntry.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter xml = new StringWriter();
		marshaller.marshal(entry, xml);
		System.out.println(xml);
	}
}
