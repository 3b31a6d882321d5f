package com.dortaria.diffusion.xmlproperties.license;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for products complex type: the products of a licence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "products", propOrder = { "product" })
public class Products {

    @XmlElement(required = true)
    protected List<Product> product;

    /**
     * Gets the value of the product property. The list is live: changes to
     * it are marshalled.
     *
     * @return the products, never null
     */
    public List<Product> getProduct() {
        if (product == null) {
            product = new ArrayList<Product>();
        }
        return this.product;
    }
}
