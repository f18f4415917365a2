package sample;

import org.example.purchase.PurchaseOrderDocument;

/** Uses a type the XMLBeans builder generates from schemas/purchase.xsd. */
public class Orders
{
  public static String firstProduct(String xml) throws Exception
  {
    return PurchaseOrderDocument.Factory.parse(xml).getPurchaseOrder().getItemArray(0).getProductName();
  }
}
