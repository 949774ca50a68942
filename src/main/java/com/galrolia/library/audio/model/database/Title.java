/*
 * Maps one row of the "titles" table through ORMLite, and is also Serializable, with two fields
 * carrying Gson names for JSON keys. The id column is the primary key and is not generated, so
 * callers must set it before saving. The sku is required and unique, and FileManager turns it into
 * the relative path of the title's audio file. equals and hashCode use only id, so two Title
 * objects with the same id are equal even when their other fields differ.
 */
package com.galrolia.library.audio.model.database;

import com.galrolia.library.audio.model.file.FileManager;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A title is a library element! These can be categories or files
 */
@DatabaseTable(tableName = "titles")
public class Title implements Serializable {

    /**
     * Passed to FileManager.skuToPath to build the audio file's relative path, so changing a
     * title's sku changes where its file is looked for.
     */
    @DatabaseField(canBeNull = false, unique = true)
    public String sku;

    /**
     * With id = true the value is stored exactly as set; ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    public long id;

    @DatabaseField
    public String path;

    @DatabaseField
    public long sort;

    @DatabaseField
    public String name;
    @DatabaseField
    public String info;

    // can this title be downloaded?
    @DatabaseField
    public boolean downloadable;

    // has this title been downloaded?
    @DatabaseField
    public boolean downloaded;

    @DatabaseField
    public boolean iap;

    // SKU identifier in the Samsung store
    @DatabaseField(canBeNull = true, unique = true)
    public String samsungSku;

    @DatabaseField
    public boolean highlight;

    @DatabaseField
    public long parentId;

    @DatabaseField
    public float price;

    @DatabaseField
    public boolean free;

    /**
     * Gson reads and writes this field under the JSON key "has_children"; fields without the
     * annotation use their Java names.
     */
    @SerializedName("has_children")
    @DatabaseField
    public boolean hasChildren;

    @SerializedName("requires_purchase_of")
    @DatabaseField
    public String requiresPurchaseOf;

    /**
     * Stored as the enum constant's name, so renaming a StorageType constant leaves existing rows
     * holding a name that no longer matches.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    public FileManager.StorageType storageType;

    @Override
    public String toString() {
        return "Title{" +
                "id=" + id +
                ", sku='" + sku + '\'' +
                ", storageType=" + storageType +
                ", path='" + path + '\'' +
                ", sort=" + sort +
                ", name='" + name + '\'' +
                ", info='" + info + '\'' +
                ", downloadable=" + downloadable +
                ", downloaded=" + downloaded +
                ", iap=" + iap +
                ", samsungSku=" + samsungSku +
                ", highlight=" + highlight +
                ", parentId=" + parentId +
                ", price=" + price +
                ", free=" + free +
                ", hasChildren=" + hasChildren +
                ", requiresPurchaseOf='" + requiresPurchaseOf + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (this == o) {
            ret = true;
        } else if (o == null || getClass() != o.getClass()) {
            ret = false;
        } else {
            Title title = (Title) o;
            // Only id is compared; sku, name and every other field are ignored.
            if (id == title.id) {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, matching equals on
        // id. For id 0x100000001 this gives 1 ^ 1 = 0.
        return (int) (id ^ (id >>> 32));
    }

}
