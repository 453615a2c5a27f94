/*
 * Contract for objects that MemDB caches by ID and merges in place.
 */
package kr.co.caltetec.kstar.model;

public interface
        Model {
    public String getUniqueID();
    public void updateWithNewerModel(Model newer);
}
