package androidx.databinding;

/**
 * The mapper DataBindingUtil looks up by this name; the data-binding compiler would generate it.
 * It hands on to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new dk.solnetra.drb.plain.DataBinderMapperImpl());
    }
}
