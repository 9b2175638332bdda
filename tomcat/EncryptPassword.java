// Run by tomcat/start.sh (java source launcher): prints its argument encrypted with the installation's
// key (com.adventnet.appmanager.util.AMEncryption), the form in which server.xml keeps the keystore password.
public class EncryptPassword
{
	public static void main(String[] args) throws Exception
	{
		System.out.print(com.adventnet.appmanager.util.AMEncryption.encrypt(args[0]));
	}
}
