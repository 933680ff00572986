/*
 * Collects EMV kernel tag identifiers as hex strings, grouped by name prefix: per-scheme terminal
 * settings (A_, D_, C_, M_, V_, G_, R_), standard terminal and card tags (EMV_TAG_TM_,
 * EMV_TAG_IC_), and kernel-specific DEF_TAG_ entries with lettered sub-blocks. Every field is
 * implicitly public, static and final, and each is a compile-time constant, so classes reading
 * them inline the string and need recompiling after a value changes. Several names across groups
 * share one value, so code keyed by the string cannot tell which name was used.
 */
package com.landicorp.android.eptapi.emv.kernel;

public interface EMVTag
{
		/**
		 * Two-byte tags: a first byte whose low five bits are all set, as with 9F, means another
		 * tag byte follows.
		 */
		public static final String A_TAG_TM_9F6D 			= "9F6D";
		public static final String A_TAG_TM_9F6E 			= "9F6E";
		
		/**
		 * Three-byte tag: DF calls for a next byte, 81 has its high bit set so one more follows,
		 * and 30 ends the tag.
		 */
		public static final String A_TAG_PREAGAIN   = "DF8130";
		/**
		 * DF8126, DF8124 and DF8123 recur as the CVM, transaction and floor limit tags in the A_,
		 * D_, C_, M_, V_ and G_ groups.
		 */
		public static final String A_TAG_TM_CVM_LIMIT = "DF8126"; 
		public static final String A_TAG_TM_TRANS_LIMIT = "DF8124";
		public static final String A_TAG_TM_FLOOR_LIMIT =  "DF8123"; 
		public static final String A_TAG_TM_IN_CARD_BIN_RANGE = "DF8127";
		
		//DPAS
		public static final String D_TAG_TM_9F66 			= "9F66";
		/**
		 * DF06 is shared by D_TAG_TM_RD_RCP, C_TAG_TM_RD_RCP and V_TAG_RD_RCP, and 9F66 by the D_,
		 * C_ and V_ groups.
		 */
		public static final String D_TAG_TM_RD_RCP			= "DF06";

		public static final String D_TAG_TM_TRANS_LIMIT = "DF8124";
		public static final String D_TAG_TM_CVM_LIMIT = "DF8126";
		public static final String D_TAG_TM_FLOOR_LIMIT =  "DF8123";
		
		//Common
		public static final String C_TAG_TM_9F66 			= "9F66";
		public static final String C_TAG_TM_DF69 			= "DF69";
		public static final String C_TAG_TM_9F7A 			= "9F7A";
		public static final String C_TAG_TM_9F7B 			= "9F7B";

		public static final String C_TAG_TM_RD_RCP			= "DF06";
		
		public static final String C_TAG_TM_TRANS_LIMIT = "DF8124";
		public static final String C_TAG_TM_CVM_LIMIT = "DF8126";
		public static final String C_TAG_TM_FLOOR_LIMIT =  "DF8123";
		
		//MSD
		public static final String M_TAG_TM_9F53			= "9F53";
		public static final String M_TAG_TM_9F6D			= "9F6D";
		public static final String M_TAG_TM_9F7C			= "9F7C";
		
		/**
		 * Besides the three shared limit tags, the MSD group adds DF8125 for a CDV transaction
		 * limit.
		 */
		public static final String M_TAG_TM_TRANS_LIMIT		 	=  "DF8124";
		public static final String M_TAG_TM_CVM_LIMIT			=  "DF8126";
		public static final String M_TAG_TM_TRANS_LIMIT_CDV	 	=  "DF8125";
		public static final String M_TAG_TM_FLOOR_LIMIT      	=   "DF8123";
		
		//VSDC
		public static final String V_TAG_RD_RCP	 	= "DF06";
		public static final String V_TAG_TM_9F66 			= "9F66";
		
		public static final String V_TAG_TM_TRANS_LIMIT 	= "DF8124";
		public static final String V_TAG_TM_CVM_LIMIT 		= "DF8126";
		public static final String V_TAG_TM_FLOOR_LIMIT 	=  "DF8123";
		
		/**
		 * G_TAG_TM_ constants are terminal-side and G_TAG_IC_ card-side; the group repeats the
		 * three shared limit strings under its own names.
		 */
		public static final String G_TAG_TM_DEUR 			= "9F74";
		public static final String G_TAG_TM_GDDOL 			= "9F70";
		public static final String G_TAG_TM_GDDOLRB 		= "9F71";
		public static final String G_TAG_TM_ISR 			= "9F73";
		public static final String G_TAG_TM_MSI 			= "9F72";
		/**
		 * A2, A3, A4, BF70 and BF71 have bit 0x20 of the first byte set, which in BER-TLV marks a
		 * constructed tag holding nested TLVs; 85, C7 and the 9F and DF tags are primitive.
		 */
		public static final String G_TAG_TM_MSUET1 			= "A2";
		public static final String G_TAG_TM_MSUET2 			= "A3";
		public static final String G_TAG_TM_MSUET3 			= "A4";
		public static final String G_TAG_TM_MSUT 			= "BF70";
		public static final String G_TAG_TM_MSRT  			= "BF71";
		public static final String G_TAG_TM_MSUES 			= "85";
		public static final String G_TAG_TM_TAVS 			= "DF7F";
		public static final String G_TAG_TM_TTD     		= "9F77";
		/**
		 * One-byte tag: the low five bits of C7 are 00111, not all set, so no further tag byte
		 * follows.
		 */
		public static final String G_TAG_TM_TTPI     		= "C7";
		public static final String G_TAG_TM_TRANS_LIMIT 	= "DF8124"; 
		public static final String G_TAG_TM_CVM_LIMIT 		= "DF8126";
		public static final String G_TAG_TM_FLOOR_LIMIT 	=  "DF8123";	
	
		
		/**
		 * Same value as G_TAG_TM_TTD, so this card-side name and that terminal-side name map to
		 * one tag.
		 */
		public static final String G_TAG_IC_TDD 			= "9F77";
		public static final String G_TAG_IC_CCID 			= "C5";
		public static final String G_TAG_IC_CRMCC 			= "CD";
		public static final String G_TAG_IC_PDE1_G_TAG_IC_PDEA 	= "DF01";
		public static final String G_TAG_IC_ECI 			= "9F75";
		public static final String G_TAG_IC_9F50 			= "9F50";
		
		//R-Sign
		public static final String R_TAG_TM_CVM_LIMIT = "DF4D"; 
		/**
		 * R_ tags use DF4C and DF4D for the transaction and CVM limits instead of the shared
		 * DF8124 and DF8126, yet keep DF8123 for the floor limit.
		 */
		public static final String R_TAG_TM_TRANS_LIMIT = "DF4C";
		public static final String R_TAG_TM_TSRQ = "DF8141";
		public static final String R_TAG_TM_TIMELIMIT = "DF8142";
		public static final String R_TAG_TM_ONLINE_ORNOT = "DF8144";
		public static final String R_TAG_TM_SRTRANS_CAP = "DF8140";
		public static final String R_TAG_TM_FLOOR_LIMIT =  "DF8123";
		public static final String R_TAG_TM_DF45 = "DF45";
		public static final String R_TAG_TM_DF48 = "DF48";
		public static final String R_TAG_TM_DF16 = "DF16";
		public static final String R_TAG_TM_DF3A = "DF3A";
		public static final String R_TAG_IC_PRMACQ_KEYINDEX = "DF4E";
		public static final String R_TAG_IC_DF47 = "DF47";
		public static final String R_TAG_IC_DF07 = "DF07";
		public static final String R_TAG_IC_KCV = "DF54";
		
		
		/**
		 * Standard EMV data element tags on the terminal side (EMV_TAG_TM_) and card side
		 * (EMV_TAG_IC_); e.g. 9F02 is the authorised amount AmexRespData carries in tAmount_AuthN.
		 */
		public static  final String EMV_TAG_TM_APPVERNO	 		= "9F09";
		/**
		 * 8A here and 89 below are one-byte tags because their low five bits are not all set.
		 */
		public static  final String EMV_TAG_TM_ARC		 	 	= "8A";
		public static  final String EMV_TAG_TM_ACQID		 	= "9F01";
		public static  final String EMV_TAG_TM_AUTHAMNTN	 	= "9F02";
		public static  final String EMV_TAG_TM_OTHERAMNTN	 	= "9F03";
		public static  final String EMV_TAG_TM_TVR		 	 	= "95";
		public static  final String EMV_TAG_TM_CNTRYCODE 	 	= "9F1A";
		public static  final String EMV_TAG_TM_TRANSDATE  	 	= "9A";
		public static  final String EMV_TAG_TM_TRANSTYPE  	 	= "9C";
		public static  final String EMV_TAG_TM_CURCODE	 	= "5F2A";
		public static  final String EMV_TAG_TM_CUREXP			 	= "5F36";
		public static  final String EMV_TAG_TM_UNPNUM		 	= "5F37";
		public static  final String EMV_TAG_TM_MCHCATCODE	 	= "9F15";
		public static  final String EMV_TAG_TM_MCHNAMELOC  	= "9F4E";
		public static  final String EMV_TAG_TM_TRSEQCNTR	 	= "9F41";
		public static  final String EMV_TAG_TM_CAP			 	= "9F33";
		public static  final String EMV_TAG_TM_CAP_AD		 	= "9F40";
		public static  final String EMV_TAG_TM_TERMTYPE		 = "9F35";
		public static  final String EMV_TAG_TM_AUTHCODE		 = "89";
		public static  final String EMV_TAG_TM_AID		 	 	= "9F06";
		public static  final String EMV_TAG_TM_TRANSTIME	 	= "9F21";
		public static  final String EMV_TAG_TM_FLOORLMT	 	= "9F1B";

		public static  final String EMV_TAG_IC_PANSN		 	= "5F34";
		public static  final String EMV_TAG_IC_CID			 	= "9F27";
		public static  final String EMV_TAG_IC_CAPKINDEX	 	= "8F";
		public static  final String EMV_TAG_IC_AIP		 	 	= "82";
		public static  final String EMV_TAG_IC_AID			 	= "4F";
		public static  final String EMV_TAG_IC_PAN			 	= "5A";
		public static  final String EMV_TAG_IC_TRACK2DATA  	= "57";
		public static  final String EMV_TAG_IC_CVMLIST	 		= "8E";
		public static  final String EMV_TAG_IC_APPEXPIREDATE= "5F24";
		/**
		 * Written without public, yet interface fields are implicitly public static final, so
		 * these DF9281 tags are as visible as the rest.
		 */
		static final String DEF_TAG_OBTAIN_RETURN_DATA = "DF928102";
		static final String DEF_TAG_OBTAIN_FLAG = "DF928101";
		static final String DEF_TAG_CTL_AS_CB_FLAG = "DF928105";
		static final String DEF_TAG_CHECK_CAPK_INDEXLIST = "DF928104";
		static final String DEF_TAG_RESELECT_CONDITION = "DF928103";

		/**
		 * Kernel-specific tags in the DF91 range; the third byte groups them: 81 general, 82 for
		 * the DEF_TAG_M_ and DEF_TAG_D_ tags, 84 for DEF_TAG_J_, 8B for DEF_TAG_G_.
		 */
		public static  final String DEF_TAG_CHV_STATUS		 = "DF918108";
		/**
		 * DF918170 is also the value of DEF_TAG_PRE_PRO_RESULT, so the two names cannot be told
		 * apart by value.
		 */
		public static  final String DEF_TAG_FINAL_CVMFLAG	 = "DF918170";
		public static  final String DEF_TAG_AUTHORIZE_FLAG	 = "DF91810A";
		public static  final String DEF_TAG_ONLINE_STATUS	 = "DF918109";
		public static  final String DEF_TAG_ISS_SCRIPT_RESULT= "DF918124";
		public static  final String DEF_TAG_TAC_DEFAULT		 = "DF918110";
		public static  final String DEF_TAG_TAC_ONLINE		 = "DF918112";
		public static  final String DEF_TAG_TAC_DECLINE		 = "DF918111";
		public static  final String DEF_TAG_BALANCE_BEF_GAC	 = "DF918113";
		public static  final String DEF_TAG_BALANCE_AFT_GAC	 = "DF918114";
		public static  final String DEF_TAG_TORN_SUPPORT	 = "DF918115";
		public static  final String DEF_TAG_START_RECOVERY	 = "DF918105";
		public static  final String DEF_TAG_RESULT_CODE		 = "DF91810F";
		public static  final String DEF_TAG_SERVICE_TYPE	 = "DF918104";
		public static  final String DEF_TAG_QUERY_ICCLOG 	 = "DF918103";
		public static  final String DEF_TAG_GAC_CONTROL		 = "DF918102";
		public static  final String DEF_TAG_PSE_FLAG		 = "DF918101";
		public static  final String DEF_TAG_RAND_SLT_THRESHOLD = "DF91810C";
		public static  final String DEF_TAG_RAND_SLT_PER = "DF91810D";
		public static  final String DEF_TAG_RAND_SLT_MAXPER = "DF91810E";
		public static  final String DEF_TAG_ACCUMULATE_AMOUNT = "DF918107";
		public static  final String DEF_TAG_PAN_IN_BLACK		 = "DF918106";
		public static  final String DEF_TAG_HOST_TLVDATA		 = "DF91810B";
		/**
		 * First byte BF rather than DF: its set 0x20 bit makes this a constructed tag whose value
		 * is itself a list of TLVs.
		 */
		public static  final String DEF_TAG_AID_PARAM        = "BF918104";
		public static  final String DEF_TAG_ABSENT_MANDATORY_TAG        = "DF918172";
		public static  final String DEF_TAG_ALLOW_DFNAME_ABSENT      = "DF918153";
		public static  final String DEF_TAG_EXPIRY_COMPARE_OPTIMIZE  = "DF918154";
		public static  final String DEF_TAG_PPSE_6A82_TURNTO_AIDLIST  = "DF918155";
		public static  final String DEF_TAG_APDU_STATUS  = "DF918156";
		public static  final String DEF_TAG_ALLOW_DUP_ICC_SAMEVALUE    = "DF918140";
		public static  final String DEF_TAG_DUPLICATE_ICCTAG    = "DF918158";
		public static  final String DEF_TAG_FORCE_ONLINE_ALL   = "DF91815C";
		public static  final String DEF_TAG_ERROR_TYPE   = "DF91815A";
		public static  final String DEF_TAG_KERN_FUNC_CONFIG	 = "DF918165";//定义软件内核功能配置
		public static  final String DEF_TAG_TRYGAIN_SPECIAL_RETCODE	 = "DF918162";
		public static  final String DEF_TAG_ONLIE_ODA_FAIL_FLOW_TYPE	 = "DF918163";
		public static  final String DEF_TAG_TAC_SWITCH_INTERFACE  =  "DF918169";
		public static  final String DEF_TAG_PRE_PRO_RESULT  =  "DF918170";//预处理结果
		public static  final String DEF_TAG_PRE_PRO_IND  =  "DF91816F";
		public static  final String DEF_TAG_READRECORD_EVENT_CONTROL  =  "DF918174";
		public static  final String DEF_TAG_ALTER_KERNEL_ID	 = "DF91816E";
		
		/**
		 * The M_ block fills DF918201 to DF91820A, so a new tag here takes a value past 0A that is
		 * not already used in the DF9182 range.
		 */
		public static  final String DEF_TAG_M_BALANCE_SUP  = "DF918202";
		public static  final String DEF_TAG_M_CDV_SUP  = "DF918204";
		public static  final String DEF_TAG_M_MSG_HOLDTIME  = "DF918209";
		public static  final String DEF_TAG_M_MAG_REQ_CVM  = "DF918207";
		public static  final String DEF_TAG_M_MAG_REQ_NOCVM  = "DF918208";
		public static  final String DEF_TAG_M_REQ_CVM  = "DF918205";
		public static  final String DEF_TAG_M_RF_HOLDTIME  = "DF91820A";
		public static  final String DEF_TAG_M_REQ_NOCVM  = "DF918206";
		public static  final String DEF_TAG_M_TORN_TRANS  = "DF918203";
		public static  final String DEF_TAG_M_TRANS_MODE  = "DF918201";
		
		/**
		 * The J_ block holds DF918401 to DF918406, DF918408, DF918409 and DF918410; DF918407 is
		 * unused.
		 */
		public static  final String DEF_TAG_J_TRANS_LIMIT  = "DF918402";
		public static  final String DEF_TAG_J_RS_TARGET_PERCENT  = "DF918406";
		public static  final String DEF_TAG_J_RS_THRESH_VALUE  = "DF918409";
		public static  final String DEF_TAG_J_COMB_OPTIO  = "DF918404";
		public static  final String DEF_TAG_J_TIP  = "DF918408";
		public static  final String DEF_TAG_J_CVM_LIMIT  = "DF918403";
		public static  final String DEF_TAG_J_ONLINE_TWOPRE  = "DF918410";
		public static  final String DEF_TAG_J_FLOOR_LIMIT  = "DF918401";
		public static  final String DEF_TAG_J_RS_MAX_PERCENT  = "DF918405";
				
		/**
		 * The G_ block holds DF918B01 to DF918B03, DF918B05, DF918B06, DF918B08 and DF918B09.
		 */
		public static  final String DEF_TAG_G_ATOL  = "DF918B01";
		public static  final String DEF_TAG_G_KER_CAP  = "DF918B02";
		public static  final String DEF_TAG_G_CPIO  = "DF918B03";
		public static  final String DEF_TAG_G_PRE_IND  = "DF918B09";
		public static  final String DEF_TAG_G_ATDTOL  = "DF918B06";
		public static  final String DEF_TAG_G_MTOL  = "DF918B05";
		public static  final String DEF_TAG_G_ONLINE_TYPE  = "DF918B08";
		
		/**
		 * Sits in the DF9182 block with the DEF_TAG_M_ tags despite its D_ letter.
		 */
		public static  final String DEF_TAG_D_ISSUERSCRIPT_EXCUTIVE = "DF918215";
}
