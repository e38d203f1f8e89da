/*
 * Draws a Spine skeleton onto an Android Canvas by walking the slot draw order, turning each
 * region or mesh attachment into world-space triangles, and passing them to Canvas.drawVertices. A
 * clipping attachment opens a clip in the shared SkeletonClipping; later attachments are cut to
 * that polygon, and clipEnd is called after every slot so the clip closes at its end slot. The
 * vertex, UV and color buffers are fields reused on every call, so calls on one instance must not
 * overlap. Textures are cast to AndroidBitmapTexture, which supplies the bitmap size and the Paint
 * for each blend mode.
 */
package expo.modules.stardomainspine;

import android.graphics.Canvas;
import android.os.Build;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;
import com.esotericsoftware.spine.BlendMode;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.ClippingAttachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.esotericsoftware.spine.utils.SkeletonClipping;

import java.util.Arrays;

final class CanvasSkeletonRenderer {
    /**
     * Two triangles cover a region's four corners, indexing corner vertices 0 to 3.
     */
    private static final short[] QUAD_TRIANGLES = new short[] { 0, 1, 2, 2, 3, 0 };

    private final SkeletonClipping clipper = new SkeletonClipping();
    private final FloatArray clippedTextureUvs = new FloatArray(256);
    private final FloatArray clippedWorldVertices = new FloatArray(256);
    private final FloatArray textureUvs = new FloatArray(256);
    private final FloatArray worldVertices = new FloatArray(256);
    /**
     * Holds one packed ARGB int per entry; it grows as needed and never shrinks.
     */
    private int[] colors = new int[256];

    void draw(Canvas canvas, Skeleton skeleton) {
        Color skeletonColor = skeleton.getColor();
        Array<Slot> drawOrder = skeleton.getDrawOrder();

        int slotCount = drawOrder.size;
        for (int i = 0; i < slotCount; i++) {
            Slot slot = drawOrder.get(i);
            Attachment attachment = slot.getAttachment();
            if (attachment == null) {
                // An empty slot may still be the clip's end slot, so clipping must be told it was
                // passed.
                clipper.clipEnd(slot);
                continue;
            }

            if (attachment instanceof ClippingAttachment) {
                clipper.clipStart(slot, (ClippingAttachment) attachment);
                continue;
            }

            float[] vertices;
            float[] uvs;
            short[] triangles;
            int verticesLength;
            Color attachmentColor;
            AndroidBitmapTexture texture;
            if (attachment instanceof RegionAttachment) {
                RegionAttachment region = (RegionAttachment) attachment;
                // Four corners times x and y gives 8 floats; the stride of 2 keeps them tightly
                // packed.
                verticesLength = 8;
                vertices = worldVertices.setSize(verticesLength);
                region.computeWorldVertices(slot.getBone(), vertices, 0, 2);
                uvs = region.getUVs();
                triangles = QUAD_TRIANGLES;
                attachmentColor = region.getColor();
                // The cast throws if the region's texture is not an AndroidBitmapTexture.
                texture = (AndroidBitmapTexture) region.getRegion().getTexture();
            } else if (attachment instanceof MeshAttachment) {
                MeshAttachment mesh = (MeshAttachment) attachment;
                // This length counts floats, not vertices, so a mesh with 10 vertices yields 20.
                verticesLength = mesh.getWorldVerticesLength();
                vertices = worldVertices.setSize(verticesLength);
                mesh.computeWorldVertices(slot, 0, verticesLength, vertices, 0, 2);
                uvs = mesh.getUVs();
                triangles = mesh.getTriangles();
                attachmentColor = mesh.getColor();
                texture = (AndroidBitmapTexture) mesh.getRegion().getTexture();
            } else {
                clipper.clipEnd(slot);
                continue;
            }

            // One tint, the product of the skeleton, slot and attachment colors, applies to every
            // vertex of the attachment.
            int color = multiplyColor(skeletonColor, slot.getColor(), attachmentColor);
            if (clipper.isClipping()) {
                // With two-color tinting off, the clipper writes five floats per output vertex,
                // which drawClipped unpacks.
                clipper.clipTriangles(vertices, verticesLength, triangles, triangles.length, uvs, 0, 0, false);
                drawClipped(canvas, texture, slot.getData().getBlendMode(), color);
            } else {
                drawVertices(canvas, texture, slot.getData().getBlendMode(), vertices, verticesLength, uvs, triangles, triangles.length, color);
            }
            // Runs after each drawn slot so a clip ends exactly at its configured end slot.
            clipper.clipEnd(slot);
        }
        // Closes any clip still open at the end of the draw order, so the next draw starts
        // unclipped.
        clipper.clipEnd();
    }

    private void drawClipped(Canvas canvas, AndroidBitmapTexture texture, BlendMode blendMode, int color) {
        FloatArray clippedVertices = clipper.getClippedVertices();
        ShortArray clippedTriangles = clipper.getClippedTriangles();

        // Clipped vertices are packed as x, y, color, u, v.
        int vertexLength = (clippedVertices.size / 5) * 2;
        // For example, 15 packed floats are 3 vertices, giving 6 floats each for positions and
        // UVs.
        float[] vertices = clippedWorldVertices.setSize(vertexLength);
        float[] uvs = clippedTextureUvs.setSize(vertexLength);

        int sourceIndex = 0;
        int targetIndex = 0;
        // Copies positions and UVs and skips the packed color at offset 2; the uniform tint is
        // used instead.
        while (sourceIndex < clippedVertices.size) {
            vertices[targetIndex] = clippedVertices.items[sourceIndex];
            vertices[targetIndex + 1] = clippedVertices.items[sourceIndex + 1];
            uvs[targetIndex] = clippedVertices.items[sourceIndex + 3];
            uvs[targetIndex + 1] = clippedVertices.items[sourceIndex + 4];
            sourceIndex += 5;
            targetIndex += 2;
        }

        drawVertices(
            canvas,
            texture,
            blendMode,
            vertices,
            vertexLength,
            uvs,
            clippedTriangles.items,
            clippedTriangles.size,
            color
        );
    }

    private void drawVertices(
        Canvas canvas,
        AndroidBitmapTexture texture,
        BlendMode blendMode,
        float[] vertices,
        int verticesLength,
        float[] uvs,
        short[] triangles,
        int trianglesLength,
        int color
    ) {
        // Clipping can remove every triangle, and in that case there is nothing to draw.
        if (verticesLength == 0 || trianglesLength == 0) {
            return;
        }

        // Spine UVs run from 0 to 1, but Canvas texture coordinates are bitmap pixels: u of 0.5 on
        // a 512-wide bitmap becomes 256.
        float[] pixelUvs = textureUvs.setSize(verticesLength);
        for (int i = 0; i < verticesLength; i += 2) {
            pixelUvs[i] = uvs[i] * texture.getWidth();
            pixelUvs[i + 1] = uvs[i + 1] * texture.getHeight();
        }

        // Before API 29 the colors array is checked against the full float count.
        int colorLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? verticesLength / 2 : verticesLength;
        if (colors.length < colorLength) {
            // Grows to at least double the old size, so a run of larger meshes does not reallocate
            // every frame.
            colors = new int[Math.max(colorLength, colors.length * 2)];
        }
        Arrays.fill(colors, 0, colorLength, color);
        // The vertex count passed here is the float count, which is twice the number of vertices.
        canvas.drawVertices(
            Canvas.VertexMode.TRIANGLES,
            verticesLength,
            vertices,
            0,
            pixelUvs,
            0,
            colors,
            0,
            triangles,
            0,
            trianglesLength,
            texture.getPaint(blendMode)
        );
    }

    private static int multiplyColor(Color skeletonColor, Color slotColor, Color attachmentColor) {
        int alpha = channel(skeletonColor.a * slotColor.a * attachmentColor.a);
        int red = channel(skeletonColor.r * slotColor.r * attachmentColor.r);
        int green = channel(skeletonColor.g * slotColor.g * attachmentColor.g);
        int blue = channel(skeletonColor.b * slotColor.b * attachmentColor.b);
        // For example, alphas of 1, 0.5 and 0.5 give 0.25, which becomes 64, so the top byte is
        // 0x40.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int channel(float value) {
        // The clamp keeps a color component above 1 from spilling into the neighbouring byte of
        // the packed int.
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }
}
