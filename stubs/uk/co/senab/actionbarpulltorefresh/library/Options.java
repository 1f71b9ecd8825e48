// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library), which no
// registry serves: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library;

/**
 * The header layout and the transformer that drives it.
 */
public final class Options {

    final int headerLayout;
    final DefaultHeaderTransformer headerTransformer;

    private Options(int headerLayout, DefaultHeaderTransformer headerTransformer) {
        this.headerLayout = headerLayout;
        this.headerTransformer = headerTransformer;
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder {
        private int mHeaderLayout;
        private DefaultHeaderTransformer mHeaderTransformer;

        /**
         * The layout must hold the ids ptr_content, ptr_text and ptr_progress.
         */
        public Builder headerLayout(int layoutId) {
            mHeaderLayout = layoutId;
            return this;
        }

        public Builder headerTransformer(DefaultHeaderTransformer transformer) {
            mHeaderTransformer = transformer;
            return this;
        }

        public Options build() {
            return new Options(mHeaderLayout,
                    mHeaderTransformer != null ? mHeaderTransformer : new DefaultHeaderTransformer());
        }
    }
}
