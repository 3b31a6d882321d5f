/*
 * Holds one integer code telling whether a licence address is an IP or a MAC address, defaulting
 * to IP, and gives it a readable name.
 */
package com.dortaria.diffusion.licence;

public class AddressScheme{
    public static final int IPADDRESS = 0;
    public static final int MACADDRESS = 1;

    private final int scheme;
    public AddressScheme(){
        this(IPADDRESS);
    }
    public AddressScheme(int scheme){
        this.scheme = scheme;
    }
    
    public int getScheme(){
        return scheme;
    }
    
    public String toString(){
        String s;
        switch(scheme){
            case IPADDRESS:
                s = "IPADDRESS";
                break;
            case MACADDRESS:
                s = "MACADDRESS";
                break;
            // The constructor accepts any int, so codes other than 0 and 1 print as UNKNOWN.
            default:
            {
                s = "UNKNOWN";
                break;
            }
        }
        return s;
    }    
}
