/*
 * Builds ZPL label formats for a service contract, an optional notice cancelling current service,
 * a fixed-layout notice of cancellation and a business card, then prints them on a Zebra printer
 * over Bluetooth. Callers first load values through SetVariables, SetVariablesRR and
 * SetCardVariables. The create methods then assemble format text whose ^FN field numbers match the
 * integer keys of the merge maps. ConnectAndPrint and ConnectAndPrintCard open or reuse the
 * connection through Setup, check readiness with GetStatus, download formats and images, and print
 * each stored format with its map on a background thread before CloseDown. The connection,
 * printer, retry counter and all field values are instance state shared by these calls.
 */
package com.sm.trackit;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class BTPrinter {

	/**
	 * Set by each connect method before Setup runs, and used by Setup and GetStatus to show
	 * toasts, so those two need a connect call to have set it first.
	 */
	MainActivity mainActivity;
	/**
	 * Kept open between print jobs: Setup returns early and reuses it while isConnected is true,
	 * and CloseDown closes it at the end of each job.
	 */
	Connection connection;
	/**
	 * Created by Setup from the open connection; GetStatus treats null as a printer that could not
	 * be reached.
	 */
	ZebraPrinter printer;
	/**
	 * Template with PLACEHOLDERS for formatting data
	 */

	private String TEMPLATE_ZPL = "";
	/**
	 * The card format is fixed text, so no create method builds it. Its ^FN numbers 201 to 204 are
	 * filled from mergeCardVariables, and it places the stored GCLogo.GRF image at the top.
	 */
	private String TEMPLATEROFREC_ZPL = "", TEMPLATECard_ZPL = "\u0010CT~~CD,~CC^~CT~\r\n" +
			"^XA\r\n" +
			"^DFE:BusCard.ZPL^FS\r\n" +
			"~TA000^MNN^MTT^POI^PMN,0^JMA^PR6,6^MD15^LRN^CI0\r\n" +
			"^MMT\r\n" +
			"^PW574\r\n" +
			"^LL620\r\n" +
			"^LS0\r\n" +
			"^FO0,0^XGGCLogo.GRF,1,1^FS:\r\n" +
			"^FO0,200^A0N,55,55^FB500,1,0,C^FH\\^FN202\"FGname\"^FS\r\n" +
			"^FO0,290^A0N,40,30^FB500,1,0,C^FH\\^FN204\"FGphone\"^FS\r\n" +
			"^FO0,255^A0N,30,30^FB500,1,0,C^FH\\^FN203\"FGemail\"^FS\r\n" +
			"^FO250,340^A0N,20,20^FB250,1,0,C^FH\\^FN201\"FGGCPHONE\"^FS\r\n" +
			"^XZ\r\n";
	/**
	 * Filled by createStringCancel and downloaded only when bcont_cancelcurt is true.
	 */
	private String CUSTCAN_ZPL="";

	/**
	 * A format with no variable fields and a 10-dot label length, printed last in ConnectAndPrint.
	 */
	private String smallFeed_ZPL = "^XA\r\n" +
			"^DFE:smallfeed.ZPL^FS\r\n" +
			"~TA000^MNN^MTT^POI^PMN,0^JMA^PR6,6^MD15^LRN^CI0\r\n" +
			"^MMT\r\n" +
			"^PW574\r\n" +
			"^LL10\r\n" +
			"^LS0\r\n" +
			"^XZ\r\n";
	/**
	 * Variables for merging with template
	 */
	String pickupDay, custName, cartsize, custadd, custzip, custcity, custphone, streetnum, custemail;
	String eBill, yarspin, recyItem, fdos, textTop, textBot, colspin, price, notes, promos, GCPhone, GCName;
	String todayDate, cancelNotice, cancelEffectiveDate;
	/**
	 * When true, ConnectAndPrint also downloads, stores the signature for and prints the
	 * cancel-current-service notice.
	 */
	boolean bcont_cancelcurt;
	String rrDate, salesRep;
	String garComName, garComAddress, garComPhone, salesRepname, salesRepemail, salesRepphone;
	//Vars for cancellation notice
	String cangarComName;


	/**
	 * Bluetooth address used by Setup; only SetCardVariables assigns it, so it must be set before
	 * any connect call.
	 */
	String storedMAC;

	/**
	 * Stores the contract and cancel-notice values. yarspin, notes and promos must be non-null,
	 * because createContractString calls isEmpty on them. garComName, used by
	 * mergeCancelNoticeVariables, is not set here but by SetVariablesRR or SetCardVariables.
	 */
	void SetVariables(String GCName_, String GCPhone_, String custName_, String streetnum_, String custadd_, String custcity_, String custzip_, String custemail_, String custphone_, String eBill_, String fdos_, String colspin_, String cartsize_, String recyItem_, String yarspin_, String price_, String textBot_, String textTop_, String pickupDay_, String notes_, String promos_, String todayDate_, String cancelNotice_, String cancelEffectiveDate_, boolean bcont_cancelcurt_, String cangarComName_)
	{
		custName = custName_;
		streetnum = streetnum_;
		custadd = custadd_;
		custcity = custcity_;
		custzip = custzip_;
		custemail = custemail_;
		custphone = custphone_;
		eBill = eBill_;
		fdos = fdos_;
		colspin = colspin_;
		cartsize = cartsize_;
		recyItem = recyItem_;
		yarspin = yarspin_;
		price = price_;
		textBot = textBot_;
		textTop = textTop_;
		pickupDay = pickupDay_;
		notes = notes_;
		promos = promos_;
		GCName = GCName_;
		GCPhone = GCPhone_;
		todayDate = todayDate_;
		cancelEffectiveDate = cancelEffectiveDate_;
		bcont_cancelcurt = bcont_cancelcurt_;

			cangarComName = cangarComName_;

		// A null notice becomes an empty string, so key 111 in mergeCancVariables never carries
		// null.
		if(cancelNotice_!=null)
			cancelNotice = cancelNotice_;
		else
			cancelNotice="";
	}
	/**
	 * Collection of keys to replace in template object
	 * @return HashMap<Integer, String>
	 */
	public HashMap<Integer, String> mergeVariables()
	{
		// Each key equals an ^FN number written by createContractString, so the printer puts each
		// value in its matching field.
		HashMap<Integer, String> mergeVars = new HashMap<Integer, String>();
		mergeVars.put(9, custName);
		// Street number and street share field 10. Java string concatenation turns a null part
		// into the text "null".
		mergeVars.put(10, streetnum + " " + custadd);
		mergeVars.put(11, custcity);
		mergeVars.put(12, custzip);
		mergeVars.put(13, custphone);
		mergeVars.put(14, custemail);
		mergeVars.put(15, cartsize);
		mergeVars.put(16, recyItem);
		mergeVars.put(17, yarspin);
		mergeVars.put(18, fdos);
		mergeVars.put(19, price);
		mergeVars.put(20, textTop);
		mergeVars.put(21, textBot);
		mergeVars.put(22, eBill);
		mergeVars.put(23, pickupDay);
		mergeVars.put(24, notes);
		mergeVars.put(25, promos);
		mergeVars.put(26, GCName);
		mergeVars.put(27, GCPhone);
		mergeVars.put(28, todayDate);
		return mergeVars;
	}

	/**
	 * Builds the contract format top to bottom, with p1 as the running vertical position in dots.
	 * Optional rows move everything below them down. The final label length follows from the last
	 * position, so any change to a spacing step also changes ^LL.
	 */
	void createContractString() {
		// Holds one ZPL line per slot. The most lines this method writes is well under the 100
		// slots.
		String[] sig = new String[100];
		int count = 0;
		int p1 = 120;
		int fsize;
		int count2 = 0;
		// The logo image is stored on the printer under this name by ConnectAndPrint before the
		// format is printed.
		sig[count++] = "^FO0,"+p1+"^XGGCLogo.GRF,1,1^FS:\r\n";
		p1 += 290;
		fsize=40;
		sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FN26\"GCName\"^FS\r\n";
		p1 += 50;
		fsize=35;
		sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FN27\"GCPHONE\"^FS\r\n";
		p1 += 45;
		fsize=30;
		sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FN28\"tdate\"^FS\r\n";
		p1+=40;
		sig[count++]="^FO30,"+p1+"^GB500,0,10,B^FS\r\n";
		p1+=70;
		sig[count++] = "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDName:^FS\r\n";
		sig[count++] = "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN9\"Name\"^FS\r\n";
		p1 += 40;
		sig[count++] = "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDAddress:^FS\r\n";
		sig[count++] = "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN10\"Add\"^FS\r\n";
		p1 += 40;
		sig[count++] = "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN11\"Add1\"^FS\r\n";
		p1 += 40;
		sig[count++] = "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN12\"Add3\"^FS\r\n";
		p1 += 40;
		sig[count++] = "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDPhone:^FS\r\n";
		sig[count++] = "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN13\"phone\"^FS\r\n";
		p1 += 40;
		sig[count++] = "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDEmail:^FS\r\n";
		sig[count++] =  "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN14\"email\"^FS\r\n";
		p1 += 40;
		sig[count++] = "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDBill Type:^FS\r\n";
		sig[count++] =  "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN22\"itype\"^FS\r\n";
		p1 += 40;
		sig[count++] =  "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDCart Size:^FS\r\n";
		sig[count++] =  "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN15\"csize\"^FS\r\n";
		p1 += 40;
		sig[count++] =  "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDRecycle:^FS\r\n";
		sig[count++] =  "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN16\"rs\"^FS\r\n";
		// The yard-waste row is added only when yarspin has text, and it takes 40 dots.
		if(!yarspin.isEmpty()) {
			p1 += 40;
			sig[count++] = "^FT8," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDYW Size:^FS\r\n";
			sig[count++] = "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN17\"ys\"^FS\r\n";
		}
		// The notes block adds 70 dots for the heading and 30 for the body, which may wrap to 5
		// lines.
		if(!notes.isEmpty())
		{
			p1=p1+10;
			p1 = p1 + 60;

			sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FDNotes^FS\r\n";
			p1 = p1 + 30;
			sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,5,0,J^FH\\^FN24\"Fnotes\"^FS\r\n";
		}
		// The promotions heading sits 160 dots below the previous row, and its 5-line body starts
		// 30 dots lower.
		if(!promos.isEmpty())
		{
			p1=p1+10;
			p1 = p1 + 150;
			sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FDPromotions^FS\r\n";
			p1 = p1 + 30;
			sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,5,0,J^FH\\^FN25\"Fpromos\"^FS\r\n";
		}
		int tempdis = 10;
		fsize=40;
		p1 = p1+tempdis;
		// Leave room for the multi-line promotions block when present
		if(!promos.isEmpty())
			p1=p1+150;
		else
			p1=p1+30;
		// Worked example with no yard size, notes or promotions: the last row is at 935, plus 10
		// and 30 puts this star line at 975.
		sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FD***************************^FS\r\n";
		fsize=30;
		p1+=tempdis;
		p1+=30;
		sig[count++] = "^FO8," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,5,0,J^FH\\^FN21\"Fbottext\"^FS\r\n";
		fsize=40;
		p1+=tempdis;
		// A 150-dot gap leaves room for the bottom text block, which may wrap to 5 lines.
		p1+=150;
		sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FD***************************^FS\r\n";
		p1+=tempdis;


		fsize=40;
		p1+=30;
		// A 500 by 180 box frames the price, pickup day and start date rows drawn below.
		sig[count++] = "^FO30," + p1 + "^GB500,180,5,6^FS\r\n";
		p1+=tempdis;
		fsize=40;
		p1+=fsize;
		sig[count++] = "^FT40," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FDMonthly Price:^FS\r\n";
		sig[count++] = "^FT300," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN19\"Price\"^FS\r\n";
		p1+=tempdis;
		p1+=40;
		sig[count++] = "^FT40," + p1 + "^A0N,"+(fsize-10)+","+(fsize-10)+"^FH\\^FDPickup Day:^FS\r\n";
		sig[count++] = "^FT300," + p1 + "^A0N,"+(fsize-10)+","+(fsize-10)+"^FH\\^FN23\"puday\"^FS\r\n";
		p1+=tempdis;
		p1+=30;
		sig[count++] = "^FT40," + p1 + "^A0N,"+(fsize-10)+","+(fsize-10)+"^FH\\^FDStarting:^FS\r\n";
		sig[count++] = "^FT210," + p1 + "^A0N,"+fsize+","+fsize+"^FH\\^FN18\"fdos\"^FS\r\n";
		p1+=70;
		fsize=40;
		sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FD**************************^FS\r\n";
		p1+=tempdis;
		fsize=30;
		p1+=30;
		sig[count++] = "^FO8," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,15,0,J^FH\\^FN20\"Ftoptext\"^FS\r\n";
		fsize=40;
		p1+=tempdis;
		// A 390-dot gap leaves room for the top text block, which may wrap to 15 lines. In the
		// example this star line and the signature image land at 1865.
		p1+=390;
		sig[count++] = "^FO0," + p1 + "^A0N,"+fsize+","+fsize+"^FB550,1,0,C^FH\\^FD***************************^FS\r\n";
		sig[count++] = "^FO0,"+p1+"^XGSignature.GRF,1,1^FS:\r\n";
		sig[count++] = "^XZ\r\n";
		// The label length is the final position plus 370 dots for the signature. In the example,
		// 1865 + 10 + 150 + 10 + 200 = 2235, which becomes ^LL2235.
		int tval = p1+tempdis+150+tempdis+200;
		String length = Integer.toString(tval);
		// ^DF makes the printer save this text as a stored format named SampleRe.ZPL instead of
		// printing it. The ^FN fields are filled later by printStoredFormat.
		TEMPLATE_ZPL = "\u0010CT~~CD,~CC^~CT~\r\n" +
				"^XA\r\n" +
				"^DFE:SampleRe.ZPL^FS\r\n" +
				"~TA000^MNN^MTT^POI^PMN,0^JMA^PR6,6^MD15^LRN^CI0\r\n" +
				"^MMT\r\n" +
				"^PW574\r\n" +
				"^LL" +
				length+
				"\r\n" +
				"^LS0\r\n";
		// Appends the collected lines in order, ending with the ^XZ added last above.
		while(count2<count)
		{
			TEMPLATE_ZPL=TEMPLATE_ZPL+sig[count2];
			count2++;
		}
	}//End Function//

	/**
	 * Collection of keys to replace in template object
	 *
	 * @return HashMap<Integer, String>
	 */
	public HashMap<Integer, String> mergeCardVariables() {
		// Keys 202, 203, 204 and 201 match the ^FN fields in TEMPLATECard_ZPL. garComName and
		// garComPhone come from whichever of SetCardVariables or SetVariablesRR ran last.
		HashMap<Integer, String> mergeVars = new HashMap<Integer, String>();
		mergeVars.put(200, garComName);
		mergeVars.put(201, garComPhone);
		mergeVars.put(202, salesRepname);
		mergeVars.put(203, salesRepemail);
		mergeVars.put(204, salesRepphone);
		return mergeVars;
	}

	/**
	 * Builds the notice-of-cancellation format at fixed positions on a 2008-dot label. Its ^FN
	 * numbers 100 to 111 are filled by mergeCancVariables.
	 */
	void createString()
	{
		String[] sig = new String[100];
		int c = 0;
		int c2 = 0;
		int dis = 35; //Distance between each string
		int p1 = 35;
		sig[c++] = "^FO0," + p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1+=dis;
		sig[c++] = "^FO0," +  p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1+=dis;
		sig[c++] = "^FO0," + p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1=220;
		sig[c++] = "^FT8," + p1 + "^A0N,"+dis+","+dis+"^FH\\^FDNOTICE OF CANCELLATION^FS\r\n";
		p1=335;
		sig[c++] = "^FT8," + p1 + "^A0N,"+dis+","+dis+"^FH\\^FN100\"FGarComName\"^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,"+(dis-10)+","+(dis-10)+"^FH\\^FDDate of signing the agreement:^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT210," + p1 + "^A0N," + (dis-10) +","+(dis-10)+"^FH\\^FN102\"Date\"^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,"+(dis-10)+","+(dis-10)+"^FH\\^FDSales Rep:^FS\r\n";
		sig[c++] = "^FT210," + p1 + "^A0N,"+(dis-10)+","+(dis-10)+"^FH\\^FN103\"Salesrep\"^FS\r\n";
		p1=475;
		// A 30-line wrapped text block for the cancelNotice value. The next section starts at a
		// fixed 1350 dots, so its height does not move later rows.
		sig[c++] = "^FO8," + p1 + "^A0N,25,25^FB500,30,0,J^FH\\^FN111\"FgarComRofRText\"^FS\r\n";
		p1=1350;
		sig[c++] = "^FT8," + p1 + "^A0N,25,25^FH\\^FN105\"FGarComName\"^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,25,25^FH\\^FN106\"FGarComAddress\"^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,25,25^FH\\^FN107\"FGarComPhone\"^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,25,25^FH\\^FDI HEREBY CANCEL THIS TRANSACTION^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,"+(dis-10)+","+(dis-10)+"^FH\\^FDSales Rep:^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,"+(dis-10)+","+(dis-10)+"^FH\\^FDDate:  ___________________________^FS\r\n";
		p1+=dis;
		sig[c++] = "^FT8," + p1 + "^A0N,"+(dis-10)+","+(dis-10)+"^FH\\^FDBuyers Address:  ___________________________^FS\r\n";
		// The blank signature lines are 110 dots apart, which leaves room to write by hand.
		p1+=110;
		sig[c++] = "^FT8," + p1 + "^A0N,"+(dis-10)+","+(dis-10)+"^FH\\^FDBuyers Signature: ___________________________^FS\r\n";
		p1+=110;
		sig[c++] = "^FO0," + p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1+=dis;
		sig[c++] = "^FO0," + p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1+=dis;
		sig[c++] = "^FO0," + p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		sig[c++] = "^XZ\r\n";
		TEMPLATEROFREC_ZPL="\u0010CT~~CD,~CC^~CT~\r\n" +
				"^XA\r\n" +
				"^DFE:RofRRe.ZPL^FS\r\n" +
				"~TA000^MNN^MTT^POI^PMN,0^JMA^PR6,6^MD15^LRN^CI0\r\n" +
				"^MMT\r\n" +
				"^PW574\r\n" +
				"^LL2008\r\n" +
				"^LS0\r\n";
		while(c2<c)
		{
			TEMPLATEROFREC_ZPL=TEMPLATEROFREC_ZPL+sig[c2];
			c2++;
		}
	}//End Function//

	/**
	 * Builds the cancel-current-service notice on a 700-dot label. Positions run 115, 150, 185,
	 * 245, 290, 335, 370, and the signature image is placed at 505.
	 */
	void createStringCancel()
	{
		String[] sig = new String[100];
		int c = 0;
		int c2 = 0;
		int spaceB4=115;
		int dis = 35; //Distance between each string
		int p1 = spaceB4;
		sig[c++] = "^FO0," + p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1+=dis;
		sig[c++] = "^FO0," +  p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1+=dis;
		sig[c++] = "^FO0," + p1 + "^A0N,"+dis+","+dis+"^FB550,1,0,C^FH\\^FD******************************^FS\r\n";
		p1+=dis+25;
		sig[c++] = "^FT8," + p1 + "^A0N,"+dis+","+dis+"^FH\\^FDPlease cancel my current service with ^FS\r\n";
		p1+=45;
		sig[c++] = "^FT8," + p1 + "^A0N,"+dis+","+dis+"^FH\\^FN300\"FGarComName\"^FS\r\n";
		p1+=45;
		sig[c++] = "^FT8," + p1 + "^A0N,"+dis+","+dis+"^FH\\^FDEffective: ^FS\r\n";
		sig[c++] =  "^FT210," + p1 + "^A0N,"+dis+","+dis+"^FH\\^FN301\"FDatee\"^FS\r\n";
		p1+=35;
		// A 15-line wrapped block for field 302, whose text comes from mergeCancelNoticeVariables.
		sig[c++] = "^FO8," + p1 + "^A0N,25,25^FB550,15,0,J^FH\\^FN302\"Fcannotes\"^FS\r\n";
		p1+=135;
		sig[c++] = "^FO100," + p1 + "^XGSignatureCancel,1,1^FS:\r\n";
		sig[c++] = "^XZ\r\n";
		CUSTCAN_ZPL="\u0010CT~~CD,~CC^~CT~\r\n" +
				"^XA\r\n" +
				"^DFE:CancelNotice.ZPL^FS\r\n" +
				"~TA000^MNN^MTT^POI^PMN,0^JMA^PR6,6^MD15^LRN^CI0\r\n" +
				"^MMT\r\n" +
				"^PW574\r\n" +
				"^LL700\r\n" +
				"^LS0\r\n";
		while(c2<c)
		{
			CUSTCAN_ZPL=CUSTCAN_ZPL+sig[c2];
			c2++;
		}
	}//End Function//

	public HashMap<Integer,String> mergeCancelNoticeVariables()
	{
		// Field 302 builds its text around garComName, so SetVariablesRR or SetCardVariables must
		// have run first, or the text holds "null".
		HashMap<Integer,String> mergeVars = new HashMap<Integer,String>();
		mergeVars.put(300, cangarComName);
		mergeVars.put(301, cancelEffectiveDate);
		mergeVars.put(302, "I hereby appoint "+garComName+" as my true & lawful attorney-in-fact to take all steps necessary to cancel my current service with you.  " +
				"Please do not contact me at this time as I have entered into a multi-year agreement with another provider");
		return mergeVars;
	}

	/**
	 * Stores the values for the notice-of-cancellation fields. garComName here is the same field
	 * that mergeCardVariables and mergeCancelNoticeVariables read.
	 */
	void SetVariablesRR(String rrDate_, String salesRep_, String garComName_, String garComAddress_, String garComPhone_)
	{
		rrDate = rrDate_;
		salesRep = salesRep_;
		garComName = garComName_;
		garComAddress = garComAddress_;
		garComPhone = garComPhone_;
	}

	/**
	 * Also sets storedMAC, the only place the Bluetooth address is assigned, so this must run
	 * before any connect call.
	 */
	public void SetCardVariables(String salesRepname_, String salesRepemail_, String salesRepphone_, String garComName_, String garComPhone_, String Mac) {
		salesRepname = salesRepname_;
		salesRepemail = salesRepemail_;
		salesRepphone = salesRepphone_;
		garComName = garComName_;
		garComPhone = garComPhone_;
		storedMAC = Mac;
	}

	/**
	 * Collection of keys to replace in template object
	 * @return HashMap<Integer, String>
	 */
	public HashMap<Integer, String> mergeCancVariables()
	{
		// Keys 100 and 105 both take garComName, because the notice shows the company name in its
		// heading and again in the cancellation block.
		HashMap<Integer, String> mergeVars = new HashMap<Integer, String>();
		mergeVars.put(100, garComName);
		mergeVars.put(102, rrDate);
		mergeVars.put(103, salesRep);
		mergeVars.put(105, garComName);
		mergeVars.put(106, garComAddress);
		mergeVars.put(107, garComPhone);
		mergeVars.put(111, cancelNotice);

		return mergeVars;
	}

	/**
	 * Prints one business card. The logo must be non-null, because it is stored without a check.
	 */
	public void ConnectAndPrintCard(MainActivity mainActivity, final Bitmap GCLogo) {
		this.mainActivity = mainActivity;
		boolean startup = false;
		// If Setup fails, this method sleeps one second on the caller's thread and calls itself
		// again, sharing the tries counter with ConnectAndPrint. After five failed retries the
		// counter resets and the print thread starts anyway, leaving GetStatus to decide whether
		// anything prints.
		startup = Setup();
		if (tries < 5 && !startup) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();CloseDown();
			}
			tries++;
			ConnectAndPrintCard(mainActivity,GCLogo);
			return;
		} else {
			tries = 0;
		}
		new Thread(new Runnable() {
			public void run()
			{
				createString();

				final byte[] printBuf = TEMPLATECard_ZPL.getBytes();
				try {
					boolean status = GetStatus();
					if (!status) {
						CloseDown();
						return;
					} else {

						// The logo is stored under the name the card format references with ^XG,
						// scaled to 500 by 200.
						printer.storeImage("GCLogo.GRF", new ZebraImageAndroid(GCLogo), 500, 200);
						connection.write(printBuf);

						// Prints the card format that the write above stored on the printer's E:
						// drive, using mergeCardVariables to fill its fields.
						printer.printStoredFormat("E:BusCard.ZPL", mergeCardVariables());
						// The one-second pause comes before CloseDown, giving the printer time
						// after the last command before the link closes.
						Thread.sleep(1000);
						//Disconnect from printer
						CloseDown();
					}
				} catch (ConnectionException e) {
					e.printStackTrace();CloseDown();
				} catch (InterruptedException e) {
					e.printStackTrace();CloseDown();
				} catch (ZebraIllegalArgumentException e) {
					e.printStackTrace();CloseDown();
				}
			}
		}).start();
	}

	/**
	 * Prints the full contract job. The signature, cancel signature and logo may each be null, in
	 * which case that image is not stored. The retry logic on Setup matches ConnectAndPrintCard.
	 */
	void ConnectAndPrint(MainActivity mainActivity,final Bitmap sigImage,final Bitmap SignatureCancel, final Bitmap GCLogo)
	{
		this.mainActivity = mainActivity;
		boolean startup = false;
		startup = Setup();
		if (tries < 5 && !startup) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();CloseDown();
			}
			tries++;
			ConnectAndPrint(mainActivity,sigImage,SignatureCancel,GCLogo);
			return;
		} else {
			tries = 0;
		}
		new Thread(new Runnable() {
			public void run()
			{
				// The create methods rebuild the format strings from the current field values on
				// every job, so values set after a previous print are used.
				createString();
				createStringCancel();
				createContractString();
				final byte[] printBuf = TEMPLATE_ZPL.getBytes();
				final byte[] printBuf2 = TEMPLATEROFREC_ZPL.getBytes();
				final byte[] printBuf3 = CUSTCAN_ZPL.getBytes();
				final byte[] smallFeedbuf = smallFeed_ZPL.getBytes();
				try {
					boolean status = GetStatus();
					if (!status) {
						CloseDown();
						return;
					} else
					{
						// Query the printer's battery status and show the reply
						String ppa = "~HB";
						byte[] cmd = ppa.getBytes();
						connection.write(cmd);
						Thread.sleep(1000);
						byte[] reply = connection.read();
						Thread.sleep(1000);
						String s = new String(reply,"UTF-8");
						mainActivity.ShowToastMsg(s);

						// Each write downloads a stored format, because each string contains ^DF.
						// The cancel-current-service format is sent only when bcont_cancelcurt is
						// true.
						connection.write(printBuf);  //Main portion
						if(bcont_cancelcurt)
						{
							connection.write(printBuf3);
						}
						connection.write(printBuf2);
						connection.write(smallFeedbuf);
						// Images are stored after the formats are downloaded but before any
						// printStoredFormat call, so each printed label can find the image its ^XG
						// line names.
						if(GCLogo!=null) {
							printer.storeImage("GCLogo.GRF", new ZebraImageAndroid(GCLogo), 600, 300);
						}
						if(sigImage!=null) {
							printer.storeImage("Signature.GRF", new ZebraImageAndroid(sigImage), 600, 500);
						}
						if(bcont_cancelcurt) {
							if(SignatureCancel!=null) {
								printer.storeImage("SignatureCancel.GRF", new ZebraImageAndroid(SignatureCancel), 400, 300);
							}
						}
						// Printing order is contract, optional cancel-current-service notice,
						// notice of cancellation and then the short feed label. Each print uses
						// the merge map whose keys match that format's ^FN numbers.
						printer.printStoredFormat("E:SampleRe.ZPL", mergeVariables()); // Customer Portion of the rental
						if(bcont_cancelcurt) {
							printer.printStoredFormat("E:CancelNotice.ZPL", mergeCancelNoticeVariables());
						}
						printer.printStoredFormat("E:RofRRe.ZPL", mergeCancVariables());
						printer.printStoredFormat("E:smallfeed.ZPL", mergeVariables());
						Thread.sleep(1000);

						//Disconnect from printer
						CloseDown();
					}
				} catch (ConnectionException e) {
					e.printStackTrace();CloseDown();
				} catch (ZebraIllegalArgumentException e) {
					e.printStackTrace();CloseDown();
				} catch (InterruptedException e) {
					e.printStackTrace();CloseDown();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();CloseDown();
				}
			}
		}).start();
	}

	/**
	 * Returns true only when a Bluetooth adapter exists, is enabled and the connection to
	 * storedMAC is open. On a fresh open it also detects the printer language through
	 * ZebraPrinterFactory, which sets printer.
	 */
	boolean Setup() {
		// Setting up Printer Connection//
		try {
			BluetoothAdapter default_bta = BluetoothAdapter.getDefaultAdapter();
			if (default_bta == null) {
				mainActivity.ShowToastMsg("DEVICE DOES NOT ALLOW BLUETOOTH CONNECTION!!!");
				return false;
			} else if (!default_bta.isEnabled()) {
				mainActivity.ShowToastMsg("ENABLE BLUETOOTH ON DEVICE!!!");
				return false;
			}
			// An already-open connection is reused, and printer keeps its value from the earlier
			// open.
			if(connection!=null)
			{
				if(connection.isConnected())
				{
					return true;
				}
			}
			String MAC = storedMAC;
			connection = new BluetoothConnection(MAC);
			connection.open();
			// If the language cannot be detected, the catch below closes the connection and Setup
			// reports failure.
			printer = ZebraPrinterFactory.getInstance(connection);
		} catch (ConnectionException e) {
			e.printStackTrace();
			CloseDown();
			return false;
		}
		catch (ZebraPrinterLanguageUnknownException e) {
			e.printStackTrace();
			CloseDown();
			return false;
		}
		boolean connectionOpen = connection.isConnected();
		if(connectionOpen) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The null check is needed because Setup can fail before any connection exists. A close
	 * failure is only logged.
	 */
	void CloseDown() {
		try {
			if(connection != null)
			{
				connection.close();
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the printer reports ready. The checks run in order, so a paused
	 * printer shows the paused message even if its head is also open. A null printer or a
	 * connection error shows a toast and returns false.
	 */
	boolean GetStatus() {
		try {
			if (printer == null) {
				mainActivity.ShowToastMsg("Power Cycle Printer!");
			} else {
				PrinterStatus printerStatus = (printer
						.getCurrentStatus());

				if (printerStatus.isReadyToPrint) {
					mainActivity.ShowToastMsg("Ready To Print");
					return true;
				} else if (printerStatus.isPaused) {
					mainActivity.ShowToastMsg("Cannot Print because the printer is paused.");
				} else if (printerStatus.isHeadOpen) {
					mainActivity.ShowToastMsg("Cannot Print because the printer head is open.");
				} else if (printerStatus.isPaperOut) {
					mainActivity. ShowToastMsg("Cannot Print because the paper is out.");
				} else {
					mainActivity.ShowToastMsg("Cannot Print.");
				}
			}
		} catch (ConnectionException e) {
			mainActivity.ShowToastMsg(e.getMessage());
		}
		return false;
	}

	/**
	 * Retry count shared by both connect methods. It resets to 0 whenever a connect call proceeds
	 * to printing.
	 */
	int tries = 0;
	public void GetBatStat() {
	}
}
