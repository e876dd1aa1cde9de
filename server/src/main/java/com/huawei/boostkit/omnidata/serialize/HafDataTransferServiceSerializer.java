/*
 * Custom FST serializer that writes a HafDataTransferService as nothing but its target string and
 * rebuilds it on read as a new instance carrying that target.
 */
package com.huawei.boostkit.omnidata.serialize;

import com.huawei.boostkit.omnidata.transfer.HafDataTransferService;

import java.io.IOException;

import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTClazzInfo;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * 自定义FST序列化HafDataTransferService
 */
public class HafDataTransferServiceSerializer extends FSTBasicObjectSerializer {
    @Override
    public void writeObject(FSTObjectOutput out, Object toWrite, FSTClazzInfo classInfo,
                            FSTClazzInfo.FSTFieldInfo referencedBy, int i) throws IOException {
        // Objects of any other type produce no output here.
        if (toWrite instanceof HafDataTransferService) {
            out.writeStringUTF(((HafDataTransferService) toWrite).getTarget());
        }
    }

    @Override
    public Object instantiate(Class aClass, FSTObjectInput in, FSTClazzInfo classInfo,
                              FSTClazzInfo.FSTFieldInfo referencedBy, int i) throws Exception {
        // Reads the one UTF string that writeObject wrote, so the two must stay in step.
        String target = in.readStringUTF();
        HafDataTransferService result = new HafDataTransferService();
        result.setTarget(target);
        return result;
    }
}
