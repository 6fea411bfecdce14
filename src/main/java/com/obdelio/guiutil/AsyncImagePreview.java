/*
 * Shows a file chooser's image preview without making the event thread wait for the image to be
 * built. preview() records the new URL, cancels any running loader, and uses a cached image from
 * fetchPreview when there is one; otherwise it starts a PreviewLoader. The loader shows the
 * working icon while the factory builds the image, then caches and shows the result.
 * previewImageURL is the shared state that decides whether a loader's image may still be shown.
 */
package com.obdelio.guiutil;

import java.awt.Image;
import java.net.URL;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * A variant of {@link ImagePreview} which loads its preview
 * image asynchronously using a SwingWorker.
 * <p>As its name implies, this component is client
 * of a javax.swing.JFileChooser.
 * @see ImagePreview
 */
public final class AsyncImagePreview extends ImagePreview {
    private final class PreviewLoader extends SwingWorker<Image,Image> {
        public final URL url;
        private final PreviewFactory factory;
        private final int size;

        public PreviewLoader(URL url) {
            this.url = url;
            // Factory and size are read here, on the thread that calls preview(), so the
            // background thread never reads the outer component's fields.
            this.factory = previewFactory;
            this.size = getPreviewSize();
        }

        @Override
        public Image doInBackground() {
            Image image = null;

            Object creationData = factory.canCreatePreview(url);
            if (creationData != null) {
                publish(workingIcon);

                image =
                    factory.createPreview(creationData, url, size, size);
            }

            return image;
        }

        @Override
        protected void process(List<Image> chunks) {
            if (chunks.size() > 0)
                showPreview(url, chunks.get(0));
        }

        private void showPreview(URL url, Image image) {
            // Drops images for a URL the user has already moved away from, including results from
            // cancelled loaders.
            if (previewImageURL != null && previewImageURL.equals(url)) {
                previewImage = image;
                repaint();
            }
        }

        @Override
        protected void done() {
            Image image = null;
            try {
                image = get();
            } catch (Exception e) {
                // Nothing.
            }

            // Caches the image only if the preview size is unchanged since creation: a 128 image
            // finished after the size became 64 is shown, but not cached.
            if (image != null && size == getPreviewSize())
                cachePreview(url, image);

            showPreview(url, image);
        }
    }

    private PreviewLoader previewLoader;

    private static Image workingIcon;

    /**
     * Creates a new image preview component.
     * <p>Initially there is no image to preview.
     */
    public AsyncImagePreview() {
        if (workingIcon == null)
            workingIcon = ImageResource.get(AsyncImagePreview.class,
                                            "working.png");
    }

    @Override
    protected void preview(URL url) {
        previewImageURL = url;
        previewImage = null;

        PreviewLoader prevPreviewLoader = previewLoader;
        if (prevPreviewLoader != null) {
            // With cancel(false) a running createPreview still finishes, but its late result fails
            // the URL check in showPreview.
            prevPreviewLoader.cancel(false);
            previewLoader = null;
        }

        if (url != null) {
            previewImage = fetchPreview(url);
            if (previewImage == null) {
                previewLoader = new PreviewLoader(url);
                previewLoader.execute();
            }
        }

        repaint();
    }
}
