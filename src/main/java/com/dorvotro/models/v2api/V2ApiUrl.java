/*
 * Represents one v2 API URL as its final string plus the endpoint parts and params it was built
 * from, and is created only through the nested Builder. The Builder collects path parts and
 * params, may append an override part and the client param, then buildUrl joins the API or auth
 * base URL, "/v2", each path part and the encoded params. Under unit tests buildUrl writes a
 * fixture form instead. The stored parts and params let toUrlForAnalytics rebuild the same URL
 * with sensitive values redacted.
 */
package com.dorvotro.models.v2api;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.analytics.AnalyticsDefaults;
import com.dorvotro.models.v2api.urlparams.V2ApiClientParam;
import com.dorvotro.models.v2api.urlparams.V2ApiUrlParam;
import com.dorvotro.utils.RawStringWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class V2ApiUrl implements RawStringWrapper {

    private final boolean mHasParams;
    private final String mRaw;
    private final List<V2ApiEndpointPart.Instance> mEndpointParts;
    private final List<V2ApiUrlParam> mParams;

    public static Builder newBuilder(){
        return new Builder();
    }

    private V2ApiUrl(String raw, boolean hasParams, List<V2ApiEndpointPart.Instance> endpointParts, List<V2ApiUrlParam> params){

        // When the only path part is EVENTS, the built string is replaced by a fixed analytics
        // URL, production or staging depending on the analytics property; the parts and params are
        // still kept.
        boolean isEventsHintsUrl = (endpointParts.size() == 1 && endpointParts.get(0).endpointPart() == V2ApiEndpointPart.EVENTS);

        if(isEventsHintsUrl) {
            if (AnalyticsDefaults.getAnalyticsProperty().isProductionProperty()) {
                raw = "https://analytics.vendor.example/events";
            } else {
                raw = "https://staging-analytics.vendor.example/events";
            }
        }
        mRaw = raw;
        mHasParams = hasParams;
        mEndpointParts = endpointParts;
        mParams = params;
    }

    @Override
    public String raw() {
        return mRaw;
    }

    public boolean hasParams(){
        return mHasParams;
    }

    public V2ApiEndpointPart lastEndpointPart(){
        // Requires at least one endpoint part; an empty list throws IndexOutOfBoundsException.
        // Unlike the Builder's version, it returns whatever the last part holds.
        return mEndpointParts.get(mEndpointParts.size() - 1).endpointPart();
    }

    /*
     * Rebuilds this url with the values of sensitive params redacted, so it can be sent to analytics.
     * */
    public V2ApiUrl toUrlForAnalytics(){
        // The stored lists go back through buildUrl, so the base URL and unit-test suffixes are
        // recomputed from the current environment.
        return Builder.buildUrl(mEndpointParts, mParams, true);
    }

    public static final class Builder{
        private final List<V2ApiEndpointPart.Instance> mEndpointParts = new ArrayList();
        private final List<V2ApiUrlParam> mParams = new ArrayList();

        private Builder(){

        }

        public Builder addPath(V2ApiEndpointPart.Instance endpointPart){
            mEndpointParts.add(endpointPart);

            return this;
        }

        public Builder addPath(V2ApiEndpointPart endpointPart){
            mEndpointParts.add(endpointPart.instance());

            return this;
        }

        public Builder addPaths(V2ApiEndpointPart.Instance... endpointParts){
            for(V2ApiEndpointPart.Instance endpointPart : endpointParts){
                addPath(endpointPart);
            }

            return this;
        }

        public Builder addParam(V2ApiUrlParam param){

            mParams.add(param);

            return this;
        }

        public Builder addParams(V2ApiUrlParam... params){
            for(V2ApiUrlParam param : params){
                addParam(param);
            }

            return this;
        }

        /**
         * True when at least one param has a non-empty raw value; if every param is empty, no
         * separator is added to the URL.
         */
        private static boolean hasUrlParams(List<V2ApiUrlParam> params){

            for(V2ApiUrlParam param : params){
                if(!param.raw().isEmpty()){
                    return true;
                }
            }

            return false;
        }

        public V2ApiUrl build(){
            return build(null);
        }

        private static V2ApiUrl buildUrl(List<V2ApiEndpointPart.Instance> mEndpointParts, List<V2ApiUrlParam> mParams, boolean redactedForAnalytics){
            boolean hasParams = false;

            StringBuilder sb = new StringBuilder();
            sb.append(BzApp.get().getApiEnv().baseUrlForApiOrAuth(mEndpointParts));
            sb.append("/v2");
            for (V2ApiEndpointPart.Instance endPointPart : mEndpointParts) {

                sb.append(endPointPart.getUrlPathPart());
            }


            // Unit-test form: "base/v2<parts>.endpoint.a=1&b=2", where the app would write
            // "base/v2<parts>?a=1&b=2".
            if(V2ApiRestUtils.isRunningUnitTests()){
                sb.append(".endpoint"); // Suffix that test fixture urls are matched by
            }

            if(hasUrlParams(mParams)){
                if(V2ApiRestUtils.isRunningUnitTests()){
                    sb.append(".");
                }else {
                    sb.append("?");
                }

                int paramCount = mParams.size();

                for (V2ApiUrlParam param : mParams) {
                    // A param with an empty raw value, or whose encoding comes back empty, is
                    // skipped with no name or separator. hasParams turns true only once a param is
                    // written.
                    if(StringUtils.isNotEmpty(param.raw())){
                        String encodedParam = V2ApiRestUtils.encodeUrlParamOrReturnEmpty(param.raw());

                        if(StringUtils.isNotEmpty(encodedParam)){
                            // The separator goes before every written param except the first.
                            if (hasParams) {
                                sb.append("&");
                            }

                            sb.append(param.paramName());
                            sb.append("=");

                            // Only the value is replaced, so the name stays, giving
                            // "name=redacted".
                            if(param.isSensitive() && redactedForAnalytics){
                                sb.append("redacted");
                            }else {
                                sb.append(encodedParam);
                            }

                            hasParams = true;
                        }
                    }
                }
            }

            // Copies keep later Builder calls, such as another build, from changing the lists held
            // by the returned URL.
            List<V2ApiEndpointPart.Instance> endpointPartsCopy = new ArrayList<>(mEndpointParts);
            List<V2ApiUrlParam> paramsCopy = new ArrayList<>(mParams);

            return new V2ApiUrl(sb.toString(), hasParams, endpointPartsCopy, paramsCopy);
        }

        private V2ApiEndpointPart lastEndpointPart(){

            // Searches from the end for the last part with a non-null endpointPart, and returns
            // null when no part has one.
            for(int i = mEndpointParts.size() - 1; i >= 0; i--){

                V2ApiEndpointPart.Instance instance = mEndpointParts.get(i);

                if(instance.endpointPart() != null){
                    return instance.endpointPart();
                }
            }

            return null;
        }

        public V2ApiUrl build(@Nullable V2ApiEndpointPart overrideEndpointPart){

            // Read before the override is appended, so only the parts the caller added decide
            // whether the client param is added.
            V2ApiEndpointPart lastEndpointPart = lastEndpointPart();
            boolean running = BzApp.get().isRunningUnitTests();

            if(overrideEndpointPart != null) {
                mEndpointParts.add(overrideEndpointPart.instance());
            }

            // Each build adds to the Builder's own lists, so building twice appends the override
            // and the client param again.
            if(!running && lastEndpointPart != null && lastEndpointPart.sendClientParamAutomatically()){
                addParam(V2ApiClientParam.INSTANCE);
            }

            return buildUrl(mEndpointParts, mParams, false);
        }
    }
}
