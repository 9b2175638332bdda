/*
 * Reads an XML deployment description, fills one shared InstallDetails from it and runs an
 * Install. For each DEPLOYMENT_INFO child of the root, its attributes set directories, main class,
 * type, optional key, archives and parameters. Its RESOURCE_INFO children supply source and
 * destination file lists, and its DEVICE_INFO children mark the install as device specific. After
 * each DEPLOYMENT_INFO is read, a new Install is built from the details and its outcome is
 * printed.
 */
import com.adventnet.nms.tools.packager.Install;
import com.adventnet.nms.tools.packager.InstallDetails;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommandLinePackager
{
	/**
	 * One details object serves every DEPLOYMENT_INFO, so optional values set by an earlier node
	 * stay when a later node omits them.
	 */
	private InstallDetails id=new InstallDetails();
	private Install inst=null;
	public CommandLinePackager(String info)
	{
		XMLDataReader xmlp=new XMLDataReader(info,false);
		XMLNode rootNode=xmlp.getRootNode();
        this.processNode(rootNode);
    }
	public static void main(String s[])
    {
     // The first argument goes straight to the reader; running with no arguments throws
     // ArrayIndexOutOfBoundsException.
     new CommandLinePackager(s[0]);
    }
    private void processNode(XMLNode rootnode)
    {
    Vector vc2=null;
    XMLNode node=null;
    String str="";
    Vector vc=rootnode.getChildNodes();
    if(vc==null)return ;
    for(int i=0;i<vc.size();i++)
    {
    node=(XMLNode) vc.elementAt(i);
    if(node.getNodeName().equals("DEPLOYMENT_INFO"))
    {
    this.processPackagerInfo(node);
    inst=new Install(id);
    if(inst.packageInstall())
    System.out.println("Successfully Installed"+"\n\t\to   o\n\t\t  |\n\t\t \\_/\n");
    else
    System.out.println("Installation Failed"+"\n\t\to   o\n\t\t  |\n\t\t < >\n");
    }
    }
    }
    private void processPackagerInfo(XMLNode node)
    {
    Vector vc2=null;
    XMLNode node2=null;
    String str="";
    Vector vc=node.getChildNodes();
    Hashtable att=node.getAttributeList();
    // Attributes are applied before the children are checked, so a DEPLOYMENT_INFO with no
    // children still configures the details before installing.
    processAttributes(att);
    if(vc==null)return ;
    int i=0;
    while(i<vc.size())
    {
    node2=(XMLNode) vc.elementAt(i);
    str=node2.getNodeName();
    if(str.equals("RESOURCE_INFO"))
    {
    this.processResources(node2);
    }
    if(str.equals("DEVICE_INFO"))
    {
    this.processDeviceInfo(node2);
    }
    i++;
    }
    }
    private void processAttributes(Hashtable table)
    {
    id.setInstallDirectory((String) table.get("DEPLOYMENT_DIR"));
    id.setClassDirectory((String) table.get("CLASSES_DIR"));
    id.setMainScreen((String) table.get("MAIN_CLASS"));
    id.setApplicationType((String) table.get("CLASS_TYPE"));
    String key=(String) table.get("PANEL_KEY");
    if(key!=null)
    id.setKey(key);
    String archives=(String) table.get("ARCHIVES");
    if(archives!=null)
    {
    // StringTokenizer skips empty tokens, so "a.jar,,b.jar" counts and stores two jars, and the
    // array is sized to fit exactly.
    StringTokenizer st=new StringTokenizer(archives,",");
    int count=st.countTokens();
    String ar[]=new String[count];
    count=0;
    while(st.hasMoreElements())
    {
    ar[count]=(String) st.nextElement();
    ++count;
    }
    id.setJars(ar);
    }
    String params=(String) table.get("PARAMETERS");
    if(params!=null)
    id.setParameters(params);
    }
    private void processResources(XMLNode node)
    {
    Hashtable table=node.getAttributeList();
    // Slot 0 holds source files and slot 1 destination files; a missing attribute leaves its slot
    // null, and each RESOURCE_INFO replaces the previous array.
    Vector sf[]=new Vector[2];
    String s=(String) table.get("SOURCE_FILES");
    if(s!=null)
    {
    StringTokenizer st=new StringTokenizer(s,",");
    int count=0;
    Vector ar=new Vector();
    while(st.hasMoreElements())
    {
    ar.addElement(st.nextElement());
    ++count;
    }
    sf[0]=ar;
    }
    s=(String) table.get("DEST_FILES");
    if(s!=null)
    {
    StringTokenizer st=new StringTokenizer(s,",");
    int count=0;
    Vector ar=new Vector();
    while(st.hasMoreElements())
    {
    ar.addElement(st.nextElement());
    ++count;
    }
    sf[1]=ar;
    }
    id.setResouceArray(sf);
    }
    private void processDeviceInfo(XMLNode node)
    {
    Hashtable table=node.getAttributeList();
    // With no attributes, the device type and device flag are left unchanged.
    if(table==null)return;
    id.setDeviceType((String) table.get("TYPE"));
    id.setDeviceSpecific(true);
    return;
    }
}
