/*
 * Describes an uploaded file by its name, content type, pixel size, optional preview and optional
 * metadata, and carries it across Parcels. For JSON, getDeserializationModule supplies a Jackson
 * deserializer that reads the metadata object's type field and builds the subclass registered for
 * it, so the module must be added to the ObjectMapper before a Media with metadata is read.
 * YouTube videos are recognized by content type, and their id is taken from the file name.
 */
package kr.co.caltetec.kstar.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Media implements Model, Parcelable {

    public String fileName;

    public String contentType;

    public int imageWidth;
    public int imageHeight;

    public Media preview;
    
    public Metadata meta;

    public Media() {

    }

    @Override
    public String getUniqueID() {
        return fileName;
    }

    public float getImageRatio() {
        // Uses float division, so 1920 by 1080 gives about 1.78; a zero height gives Infinity, or
        // NaN if the width is also zero.
        return (float) imageWidth / imageHeight;
    }

    protected Media(Parcel in) {
        fileName = in.readString();
        contentType = in.readString();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        preview = (Media) in.readValue(Media.class.getClassLoader());
        // The class loader follows contentType so that a YoutubeMetadata value can be resolved;
        // fields are read in the order writeToParcel writes them.
        if (contentType != null && contentType.equalsIgnoreCase("video/youtube")) {
            meta = (Metadata) in.readValue(YoutubeMetadata.class.getClassLoader());
        } else {
            meta = (Metadata) in.readValue(Metadata.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(contentType);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeValue(preview);
        dest.writeValue(meta);
    }

    public void updateWithNewerModel(Model newer) {
        Media n = (Media) newer;
        this.fileName = n.fileName;
        this.contentType = n.contentType;
        this.imageWidth = n.imageWidth;
        this.imageHeight = n.imageHeight;
        // preview and meta are shared with the newer object, not copied.
        this.preview = n.preview;
        this.meta = n.meta;
    }

    public boolean isVideo() {
        // Any type beginning with video counts, for example video/youtube.
        return (contentType != null &&  contentType.startsWith("video"));
    }
    
    public String parseYoutubeId() {
        Uri uri = Uri.parse(fileName);
        String id;
        // Only a youtube scheme, in any letter case, yields an id; other file names give null.
        if (!"youtube".equalsIgnoreCase(uri.getScheme())) {
            id = null;
        } else {
            List<String> pathes = uri.getPathSegments();
            id = pathes.get(pathes.size()-1);
        }
        return id;
        
    }
    
    static public class MetadataDeserializer extends StdDeserializer<Metadata> {
        private static final long serialVersionUID = -9129196917422572374L;
        
        protected MetadataDeserializer() {
            super(Metadata.class);
        }
        
        /**
         * Maps a type string to the Metadata subclass to build; getDeserializationModule fills it
         * before use.
         */
        private Map<String, Class<? extends Metadata>> registry = new HashMap<String, Class<? extends Metadata>>();
        
        public void registerMetadata(String typeString, Class<? extends Metadata> metadataClass) {
            registry.put(typeString, metadataClass);
        }

        @Override
        public Metadata deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            ObjectMapper mapper = (ObjectMapper) jp.getCodec();
            // Reading the whole tree first lets the type field be seen before a class is chosen; a
            // JSON value that is not an object fails the ObjectNode cast.
            ObjectNode root = (ObjectNode) mapper.readTree(jp);
            Class<? extends Metadata> metadataClass = null;
            JsonNode typeNode = root.get("type");
            if (typeNode != null) {
                String typeString = typeNode.asText();
                metadataClass = registry.get(typeString);
            }
            // A missing type field or an unregistered type yields null rather than an error.
            return (metadataClass == null) ? null : mapper.treeToValue(root, metadataClass);
        }
        
        
    }
    
    public static SimpleModule getDeserializationModule() {
        SimpleModule module = new SimpleModule("PolymorphicMetadataDeserializerModule");
        MetadataDeserializer deserializer = new MetadataDeserializer();
        deserializer.registerMetadata("video/youtube", YoutubeMetadata.class);
        module.addDeserializer(Metadata.class, deserializer);
        return module;
    }
}
