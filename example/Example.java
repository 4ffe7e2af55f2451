import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;

import edu.stanford.xdirectory.Directory;
import edu.stanford.xdirectory.DirectoryFactory;

/**
 * Searches the directory and prints each entry found.
 * Arguments: the properties file, then an LDAP search filter.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		props.load(in);
		in.close();
		Directory directory = DirectoryFactory.getInstance(props).getDirectory();
		Iterator i = directory.search(args[1]).iterator();
		while (i.hasNext()) {
			System.out.println(i.next());
		}
		directory.closeContext();
	}
}
