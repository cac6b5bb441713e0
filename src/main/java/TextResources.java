/*
 * Loads an indexed table of strings into a static array and returns strings by index, optionally
 * filling %U placeholders with arguments. load must run first; getText and the argument methods
 * read the array it fills.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {
	
	public static TextResources instance = null;
	public static String[] texts = null;
		
	public static int load(String sIn) throws Exception {
		instance  = new TextResources();

		InputStream in = null;
		DataInputStream din = null;
		// Cleared first, so if the stream fails before the count is read, the previous table is
		// not left in place.
		texts = null;
		in = instance.getClass().getResourceAsStream(sIn);
		din = new DataInputStream(in);
		// The resource holds an int count followed by that many strings written with writeUTF.
		int len = din.readInt();
		
		texts = new String[len];
		
		for (int i = 0; i < texts.length; i++) {
			texts[i] = din.readUTF();
		}
		din.close();

		return texts.length;
	}

	public static String getText(int ref) {
		// An index at or past the end returns a placeholder string instead of throwing.
		if (ref < texts.length) {
			return  texts[ref];
		} else {
			return new StringBuffer().append("No text: ").append(ref).toString();
		}
	}
	
	public static String getTextWithArgs(int ref,String args[]) {
		String tempstr = getText(ref);
		// Each argument replaces the first remaining %U in turn. For example, "%U of %U" with
		// {"1","5"} gives "1 of 5".
		if (args.length == 1) {
			tempstr = replaceToken(tempstr,"%U",args[0]);
		}else{
			// The search starts again from the start of the string each time, so an argument that
			// itself contains %U is filled by the next argument.
			for (int i=0; i < args.length; i++) {
				tempstr = replaceToken(tempstr,"%U",args[i]);
			}
		}
		return tempstr;
	}

	/**
	 * Replaces only the first occurrence of the token and returns the input unchanged if the token
	 * is absent.
	 */
	public static String replaceToken(String szOriginal, String szToken, String szNew) {
		String szRet;
		int n = szOriginal.indexOf(szToken);

		if (n != -1) {
			// Example: "a%Ub" with "X" finds the token at 1, keeps "a", adds "X" and then the text
			// after the two-character token, giving "aXb".
			szRet = new StringBuffer().append(szOriginal.substring(0, n)).append(szNew).append(szOriginal.substring(n + szToken.length())).toString();
		} else {
			szRet = szOriginal;
		}

		return szRet;
	}

}
