package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

import java.util.Arrays;

/**
 * @hide
 * the Ethernet information, in this EthernetInfo, you can set or get netmask/mode/ip etc...
 * 	following is with android c/c++ struct define of net_info_t:
 *	struct{
 *	int mode;		//DHCP方式或静态方式，支持的方式定义如下
 *	//STATIC_IP	0x01	//静态方式
 *	//DHCP_IP		0x02	//DHCP方式
 *	char ip[40];		//静态方式时，保存有效地IP。DHCP方式时，DHCP获得地IP
 *	char netmask[40];	//静态方式时，保存有效的子网掩码。DHCP方式时，DHCP获得的子网掩码
 *	char gateway[40];	//静态方式时，保存有效的网关。DHCP方式时，DHCP获得的网关
 *	char dns1[40];		//静态方位时，保存有效的DNS服务器。DHCP时，DHCP获得的DNS1
 *	char dns2[40];		//静态方式时，保存有效的DNS服务器。DHCP时，DHCP获得的DNS2
 *	char dns3[40];		//静态方式时，保存有效的DNS服务器。DHCP时，DHCP获得的DNS3
 *	char innerip[40];	//内部IP地址
 *	};net_info_t;
 *
 */
public class EthernetInfo extends CStruct {
    /**
     * Each string field mirrors a char[40] member of net_info_t.
     */
    private static final int LEN = 40;
    int mode;
    byte[]ip = new byte[LEN] ;
    byte[]netmask = new byte[LEN] ;
    byte[]gateway = new byte[LEN] ;
    byte[]dns1 = new byte[LEN] ;
    byte[]dns2 = new byte[LEN] ;
    byte[]dns3 = new byte[LEN] ;
    byte[]innerIp = new byte[LEN] ;


    /**
     * get the network mode
     * @return mode value
     */
    public int getMode() {
        return mode;
    }

    /**
     * set the network mode
     * @param mode
     *  static 0x01;
     *  dhcp 0x02
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * get the current IP address
     */
    public String getIp() {
        return BytesUtil.fromBytes(trimData(ip));
    }

    /**
     * set the network ip
     * @param ip
     */
    public void setIp(String ip) {
        setBytes(this.ip, BytesUtil.toBytes(ip));
    }

    /**
     * get the netmask
     * @return the inner string
     */
    public String getNetmask() {
        return BytesUtil.fromBytes(trimData(netmask));
    }

    /**
     * set the netmask
     * @param netmask
     */
    public void setNetmask(String netmask) {
        setBytes(this.netmask, BytesUtil.toBytes(netmask));
    }

    public String getGateway() {
        return BytesUtil.fromBytes(trimData(gateway));
    }

    public void setGateway(String gateway) {
        setBytes(this.gateway, BytesUtil.toBytes(gateway));
    }

    public String getDns1() {
        return BytesUtil.fromBytes(trimData(dns1));
    }

    public void setDns1(String dns1) {
        setBytes(this.dns1, BytesUtil.toBytes(dns1));
    }

    public String getDns2() {
        return BytesUtil.fromBytes(trimData(dns2));
    }

    public void setDns2(String dns2) {
        setBytes(this.dns2, BytesUtil.toBytes(dns2));
    }

    public String getDns3() {
        return BytesUtil.fromBytes(trimData(dns3));
    }

    public void setDns3(String dns3) {
        setBytes(this.dns3, BytesUtil.toBytes(dns3));
    }

    public String getInnerIp() {
        return BytesUtil.fromBytes(trimData(innerIp));
    }

    public void setInnerIp(String innerIp) {
        setBytes(this.innerIp, BytesUtil.toBytes(innerIp));
    }

    private static byte[] trimData(byte[] data) {
        // A null array is returned as null, and an empty one is returned unchanged.
        if(data == null || data.length == 0)
            return data;
        int start = -1;
        int end = 0;

        // find the start
        for(int i=0; i <data.length; i++) {
            if(isVisibleCharacter(data[i])) {
                start = i;
                break;
            }
        }

        // if all char is invisible
        if(start == -1)
            return new byte[0];

        // find the end
        for(int i=data.length-1; i >=0; i--) {
            if(isVisibleCharacter(data[i])) {
                end = i;
                break;
            }
        }
        return Arrays.copyOfRange(data, start, end+1);
    }
    /**
     * Java bytes are signed, so 0x80–0xFF are negative and count as invisible; non-ASCII bytes at
     * either end are trimmed.
     */
    private static boolean isVisibleCharacter(byte chr) {
        return (chr >= 0x20) && (chr <= 0x7E);
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        // These names follow the field order of net_info_t shown above, with mode first and
        // innerIp last.
        return new String[] {"mode", "ip", "netmask",
                "gateway", "dns1", "dns2", "dns3", "innerIp"};
    }
}
