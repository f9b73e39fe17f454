package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Genes {

	String[][] ref;
	
	public Genes(File fref){
		// Tab-separated with no header, so the first non-comment line is data.
		ref = readFile(fref, false,"\t");
	}
	
	private String[][] readFile(File file, boolean hasHeader,
			String separator) {
		String header[], body[][];
		int n = 0, p = 0;

		try (FileReader input = new FileReader(file);
				BufferedReader bufRead = new BufferedReader(input)) {
			n = 0;
			String line;
			do {
				line = bufRead.readLine();
			} while (line.startsWith("#"));
			p = 0;
			int i;
			boolean isInsideOfString;
			// Counts separators outside double quotes in the first line. Fields are that count
			// plus one, so a line ending with the separator has an empty last field, as the
			// second pass reads it.
			for (i = 0, isInsideOfString = false; i <= line.length() - separator.length(); i++) {
				if (line.charAt(i) == '"')
					isInsideOfString = !isInsideOfString;
				if (!isInsideOfString
						&& line.substring(i, i + separator.length()).equals(
								separator))
					p++;
			}

			p++;
			if (hasHeader)
				n = -1;
			for (; line != null; line = bufRead.readLine())
				if (!line.startsWith("#"))
					n++;
			bufRead.close();
		} catch (Exception e) {
			// An unreadable file, or one with no line but comments, gives no table.
			throw new IllegalArgumentException(file.getName() + ": cannot be read as a table", e);
		}
		header = new String[p];
		// Stored column-major: body[column][row].
		body = new String[p][n];
		try (FileReader input = new FileReader(file);
				BufferedReader bufRead = new BufferedReader(input)) {
			n = 0;
			String line;
			do {
				// The appended separator closes the last field.
				line = bufRead.readLine() + separator;
			} while (line.startsWith("#"));
			if (!hasHeader)
				n++;
			p = 0;
			int start = 0;
			boolean isInsideOfString = false;
			for (int i = 0; i < line.length(); i++) {
				if (line.charAt(i) == '"') {
					isInsideOfString = !isInsideOfString;
				}
				if (isInsideOfString
						|| !line.substring(i, i + separator.length()).equals(
								separator))
					continue;
				if (hasHeader) {
					header[p] = Util.trim(line.substring(start, i));
					if (header[p].equals(""))
						header[p] = "V" + p;
				} else {
					header[p] = "V" + p;
					body[p][0] = Util.trim(line.substring(start, i));
					if (body[p][0].equals(""))
						body[p][0] = "NA";
				}
				p++;
				start = i + 1;
			}

			while (true) {
				line = bufRead.readLine();
				// comment lines are skipped anywhere in the file
				if (line != null && line.startsWith("#"))
					continue;
				// An empty line ends reading, and later lines are ignored.
				if (line == null || line.equals(""))
					break;
				line = line + separator;
				start = 0;
				p = 0;
				isInsideOfString = false;
				for (int i = 0; i < line.length(); i++) {
					if (line.charAt(i) == '"')
						isInsideOfString = !isInsideOfString;
					// Data lines compare one character, so only single-character separators split
					// them.
					if (isInsideOfString
							|| !line.substring(i, i + 1).equals(separator))
						continue;
					body[p][n] = Util.trim(line.substring(start, i));
					if (body[p][n] == null)
						System.out.println(" " + n + " " + p);
					if (body[p][n].equals(""))
						body[p][n] = "NA";
					p++;
					start = i + 1;
				}

				n++;
			}
			bufRead.close();
		} catch (ArrayIndexOutOfBoundsException e) {
			// A row with more fields than the first line would leave the table part filled.
			throw new IllegalArgumentException(file.getName() + ": a row has more fields than the first line", e);
		} catch (Exception e) {
			throw new IllegalArgumentException(file.getName() + ": cannot be read as a table", e);
		}

		// Only body is returned, and the header is dropped.
		return body;
	}

}
