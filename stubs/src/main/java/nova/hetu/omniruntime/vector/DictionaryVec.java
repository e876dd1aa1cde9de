/*
 * Stand-in for the native vector engine, which cannot be had.
 */
package nova.hetu.omniruntime.vector;

/**
 * A vector whose positions are ids into a dictionary vector.
 */
public class DictionaryVec extends Vec<DictionaryVec> {
    private final Vec dictionary;

    private final int[] ids;

    public DictionaryVec(Vec dictionary, int[] ids) {
        super(ids.length, (long) Integer.BYTES * ids.length);
        this.dictionary = dictionary;
        this.ids = ids;
    }

    public Vec getDictionary() {
        return dictionary;
    }

    public int getId(int index) {
        return ids[index];
    }

    @Override
    public boolean isNull(int index) {
        return dictionary.isNull(ids[index]);
    }

    @Override
    public boolean hasNull() {
        for (int id : ids) {
            if (dictionary.isNull(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DictionaryVec newVec(int newSize) {
        return new DictionaryVec(dictionary, new int[newSize]);
    }

    @Override
    protected void setValueFrom(DictionaryVec from, int fromIndex, int index) {
        ids[index] = from.ids[fromIndex];
    }

    @Override
    public void setFrom(DictionaryVec from, int fromIndex, int index) {
        setValueFrom(from, fromIndex, index);
    }

    @Override
    public void close() {
        dictionary.close();
        super.close();
    }
}
