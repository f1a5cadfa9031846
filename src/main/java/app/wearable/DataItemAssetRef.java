/*
 * Row view over a DataHolder as an AssetEntry: getAssetKey reads the asset_key column and getId
 * reads the asset_id column of the row given at construction.
 */
package app.wearable;

import databuffer.DataRowRef;
import wearmodel.AssetEntry;

import com.google.android.gms.common.data.DataHolder;

public final class DataItemAssetRef extends DataRowRef
  implements AssetEntry
{
  public DataItemAssetRef(DataHolder paramDataHolder, int paramInt)
  {
    super(paramDataHolder, paramInt);
  }
  
  @Override
  public final String getAssetKey()
  {
    return getString("asset_key");
  }
  
  @Override
  public final String getId()
  {
    return getString("asset_id");
  }
}
