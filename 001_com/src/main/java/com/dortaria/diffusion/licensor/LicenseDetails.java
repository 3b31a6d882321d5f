/*
 * Holds licence details, writes them as an encrypted XML key, and reads them back from the
 * configured key to decide whether this host may run. generateKey writes the fields as XML
 * elements and encrypts the serialized text through CryptoFactory. isValid calls load, which
 * decrypts the key from LicenseProperties and overwrites the fields, then checks the expiry date
 * and this machine's IP addresses. All date handling goes through one shared dd/MM/yyyy formatter,
 * so a constructor must run before any date method is called.
 */
package com.dortaria.diffusion.licensor;

import com.dortaria.diffusion.api.XMLUtils;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.LicenseProperties;
import com.dortaria.diffusion.security.CryptoFactory;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseDetails {

    public static final String CURRENT_VERSION = "1";

    private static final String ROOT_NODE_NAME = "LicenseDetails";

    private static final String COMPANY_NAME_NODE_NAME = "CompanyName";

    private static final String EXPIRY_DATE_NODE_NAME = "ExpiryDate";

    private static final String IPADDRESS_NODE_NAME = "IPAddress";

    private static final String PRODUCTS_NODE_NAME = "Products";

    private static final String DISTRIBUTION_NODE_NAME = "Distribution";

    private static final String NO_OF_USERS_NODE_NAME = "NoOfUsers";

    private static final String VERSION_NODE_NAME = "Version";

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day, and is used to turn a millisecond gap into
     * whole days.
     */
    private static final long NUMBER_OF_MS_IN_A_DAY = 86400000;

    private static final String DEFAULT_IP_ADDRESS = "127.0.0.1";

    /**
     * Static, so every instance shares one formatter, and each constructor replaces it with a
     * fresh non-lenient one.
     */
    private static SimpleDateFormat theExpiryDateFormat = null;

    private String theCompanyName;

    private String theIPAddress;

    /**
     * Filled by decryptKey from the comma-separated theIPAddress; each key maps to itself, so only
     * membership matters.
     */
    private HashMap<String, String> theIPAddresses;

    private String theExpiryDate;

    private Vector<String> theEnabledProducts;

    private boolean isDistributionEnabled = false;

    private int theNumberOfUsers = 0;

    private String theVersion = "";

    public LicenseDetails() {
        theExpiryDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Non-lenient parsing rejects out-of-range parts such as day 32 or month 13 instead of
        // rolling them over into the next month.
        theExpiryDateFormat.setLenient(false);
        theEnabledProducts = new Vector<String>();
        theIPAddresses = new HashMap<String, String>();
    }

    public int numberOfDaysRemaining() throws DiffusionException {
        try {
            // The parsed date is midnight at the start of the expiry day in the default time zone.
            Date eDate = theExpiryDateFormat.parse(theExpiryDate);
            long now = System.currentTimeMillis();
            // Integer division truncates toward zero: a gap of 129,600,000 ms (1.5 days) gives 1,
            // and a gap of minus half a day gives 0, so the result only turns negative a full day
            // after expiry.
            int daysLeft = (int)((eDate.getTime() - now) / NUMBER_OF_MS_IN_A_DAY);
            return daysLeft;
        } catch (ParseException e) {
            throw new DiffusionException("Invalid date format for Licence Processing");
        }
    }

    /**
     * Products holds only the Distribution flag and theEnabledProducts is not written; Version is
     * always CURRENT_VERSION, not theVersion.
     */
    public String generateKey() throws DiffusionException {
        Document doc = XMLUtils.createDocument();
        Node root = doc.createElement(ROOT_NODE_NAME);
        // The details
        root.appendChild(XMLUtils.createElement(doc, VERSION_NODE_NAME, CURRENT_VERSION));
        root.appendChild(XMLUtils.createElement(doc, COMPANY_NAME_NODE_NAME, theCompanyName));
        root.appendChild(XMLUtils.createElement(doc, IPADDRESS_NODE_NAME, theIPAddress));
        root.appendChild(XMLUtils.createElement(doc, EXPIRY_DATE_NODE_NAME, theExpiryDate));
        {
            // products
            Node products = doc.createElement(PRODUCTS_NODE_NAME);
            products.appendChild(XMLUtils.createElement(doc, DISTRIBUTION_NODE_NAME, Boolean.toString(isDistributionEnabled())));
            root.appendChild(products);
        }
        root.appendChild(XMLUtils.createElement(doc, NO_OF_USERS_NODE_NAME, Integer.toString(getNumberOfUsers())));
        doc.appendChild(root);
        return CryptoFactory.encryptLicenseKey(XMLUtils.serialize(doc));
    }

    private void decryptKey(String key) throws DiffusionException {
        // This call sits outside the try, so whatever decryption throws reaches the caller
        // directly rather than as the generic message below.
        String uncryptedKey = CryptoFactory.decryptLicenseKey(key);
        try {
            Document doc = XMLUtils.createDocument(uncryptedKey);
            NodeList list = doc.getElementsByTagName(ROOT_NODE_NAME);
            // With no LicenseDetails element, or several, nothing is read and no error is raised,
            // so the fields keep their earlier values.
            if (list.getLength() == 1) {
                Element parent = (Element)list.item(0);
                Element element;
                // Enabled Products
                {
                    Element products = (Element)parent.getElementsByTagName(PRODUCTS_NODE_NAME).item(0);
                    // The wildcard returns every element below Products; only those whose text is
                    // exactly "true" count as enabled, recorded by tag name.
                    NodeList productList = products.getElementsByTagName("*");
                    theEnabledProducts.clear();
                    for (int i = 0; i < productList.getLength(); i++) {
                        Element product = (Element)productList.item(i);
                        if (product.getTextContent().equals("true")) {
                            if (product.getTagName().equals(DISTRIBUTION_NODE_NAME)) {
                                setDistributionEnabled(true);
                            }
                            theEnabledProducts.add(product.getTagName());
                        }
                    }
                }
                element = (Element)parent.getElementsByTagName(COMPANY_NAME_NODE_NAME).item(0);
                theCompanyName = element.getTextContent();
                element = (Element)parent.getElementsByTagName(EXPIRY_DATE_NODE_NAME).item(0);
                theExpiryDate = element.getTextContent();
                element = (Element)parent.getElementsByTagName(IPADDRESS_NODE_NAME).item(0);
                theIPAddress = element.getTextContent();
                // A list such as " A , B" is split on commas and trimmed to the keys "A" and "B".
                String[] IPAddresses = theIPAddress.split(",");
                for (String address : IPAddresses) {
                    theIPAddresses.put(address.trim(), address.trim());
                }
                element = (Element)parent.getElementsByTagName(NO_OF_USERS_NODE_NAME).item(0);
                setNumberOfUsers(Integer.parseInt(element.getTextContent()));
                element = (Element)parent.getElementsByTagName(VERSION_NODE_NAME).item(0);
                setVersion(element.getTextContent());
            }
        } catch (Exception ex) {
            // Any failure in the block above becomes this one exception, for example a missing
            // element that leaves element null or a non-numeric NoOfUsers.
            throw new DiffusionException("Unable to process licence file ");
        }

    }

    /**
     * Rereads the key on every call; isInDate short-circuits, so the IP check and its host lookup
     * run only for a licence that is still in date.
     */
    public boolean isValid() throws DiffusionException {
        load();
        return isInDate() && isValidIPAddress();
    }

    private boolean isInDate() throws DiffusionException {
        Date eDate;
        try {
            // Catching Throwable also turns a null expiry date into this format error.
            eDate = theExpiryDateFormat.parse(theExpiryDate);
        } catch (Throwable e) {
            throw new DiffusionException("Invalid date format for Licence Processing");
        }
        // Because the expiry moment is the start of the named day, the licence fails from the
        // first millisecond of that day.
        if (System.currentTimeMillis() > eDate.getTime()) {
            Logs.getLogger().severe("Licence no longer in date. Licence date [" + theExpiryDate + "] expired");
            return false;
        }
        return true;
    }

    public Date getExpiryDateAsDate() throws ParseException {
        return theExpiryDateFormat.parse(theExpiryDate);
    }

    public boolean checkDateFormat(String date) {
        try {
            // DateFormat.parse may stop before the end of the text, so trailing characters after a
            // valid date still pass.
            theExpiryDateFormat.parse(date);
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

    private boolean isValidIPAddress() throws DiffusionException {
        // Only this exact string skips the lookup and accepts any machine; a list that merely
        // contains it still goes through the lookup.
        if (theIPAddress.equals(DEFAULT_IP_ADDRESS)) {
            return true;
        }
        InetAddress[] hostAddresses;
        try {
            // Resolves the local host name to all its addresses and accepts as soon as one of them
            // is a key in theIPAddresses.
            String localHostName = InetAddress.getLocalHost().getHostName();
            hostAddresses = InetAddress.getAllByName(localHostName);
            for (InetAddress netAddress : hostAddresses) {
                if (theIPAddresses.containsKey(netAddress.getHostAddress())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            throw new DiffusionException("Unable to determin IP address for Licence Processing");
        }
        // Reached only when no address matched; the log lists both the licensed addresses and the
        // local ones.
        StringBuilder builder = new StringBuilder();
        builder.append("Licence invalid IP Address(es) [");
        builder.append(theIPAddress);
        builder.append("] this machine reported IP Address(es) of ");
        for (InetAddress netAddress : hostAddresses) {
            builder.append(netAddress.getHostAddress());
            builder.append(" ");
        }
        Logs.getLogger().severe(builder.toString());
        return false;
    }

    public String getCompanyName() {
        return theCompanyName;
    }

    public void setCompanyName(String companyName) {
        theCompanyName = companyName;
    }

    public String getExpiryDate() {
        return theExpiryDate;
    }

    public void setExpiryDate(Date date) {
        // Formatting keeps only day, month and year, so the time of day is dropped.
        theExpiryDate = theExpiryDateFormat.format(date);
    }

    public void setExpiryDate(String date) {
        theExpiryDate = date;
    }

    public String getIPAddress() {
        return theIPAddress;
    }

    public void setIPAddress(String address) {
        theIPAddress = address;
    }

    public boolean isDistributionEnabled() {
        return isDistributionEnabled;
    }

    public void setDistributionEnabled(boolean value) {
        isDistributionEnabled = value;
    }

    public int getNumberOfUsers() {
        return theNumberOfUsers;
    }

    public void setNumberOfUsers(int value) {
        theNumberOfUsers = value;
    }

    public void setVersion(String value) {
        theVersion = value;
    }

    public String getVersion() {
        return theVersion;
    }

    private void load() throws DiffusionException {
        // Decrypts whatever key LicenseProperties returns at the moment of the call.
        decryptKey(LicenseProperties.getLicenseKey());
    }

}
