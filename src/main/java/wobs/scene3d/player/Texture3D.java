package wobs.scene3d.player;

import com.galnotec.player.WfImage;

import wobs.scene.player.SceneWob;

/**
 * <p>A texture that has been assigned to a shape for rendering.
 * The texture may be an image or Wob source.</p>
 */
public final class Texture3D {
  private static final WfImage emptyImage = new WfImage(0,0, null, WfImage.TYPE_INT_RGB);

  private WfImage colorImage,//may be replaced by a rescaled copy of the source
    alphaImage;

  private SceneWob colorWob, alphaWob;

  //the mipmap chain starting from full size
  private ArrayWrapper.Obj mipmaps = new ArrayWrapper.Obj(1);
  private int logWidth, logHeight;

  private boolean resized = false;

  /**
   * <p>Key of the texture referred to by an X3D node.</p>
   */
  public static String nodeKey(X3DNode appearanceOrPixelTexture) {
    if (appearanceOrPixelTexture.getType() == 20 ||
				appearanceOrPixelTexture.getType() == 56) {
      return joinKey(appearanceOrPixelTexture.getString(3),
                     appearanceOrPixelTexture.getString(4));
     }
    return "";
		}

  /**
   * <p>Join a color key and an alpha key into one texture key.</p>
   */
  public static String joinKey(String colorUrl, String alphaUrl) {
    return colorUrl + "|" + alphaUrl;
	}//joinKey(String, String)

  public Texture3D() { }

	/**
	 * A texture composed of an image and optional alpha mask.
	 */
	public Texture3D(WfImage c, WfImage a) {
		this.colorImage = c;
		this.alphaImage = a;
		}

	/**
	 * A texture composed of an image and optional alpha mask.
	 */
	public Texture3D(SceneWob c, SceneWob a) {
		this.colorWob = c;
		this.alphaWob = a;
		}

	/**
	 * True if the color or alpha wob has a ready image.
	 */
  public boolean hasSource() {
    return isReady(this.colorWob) | isReady(this.alphaWob);
  }

  public boolean hasColorImage() {
    return isReady(this.colorWob) ||
      !isReady(this.alphaWob) &&
      this.colorImage != null && colorImage.getWidth() > 0 && colorImage.getHeight() > 0;
  }


  public boolean hasAlphaImage() {
    return isReady(this.alphaWob) ||
      !isReady(this.colorWob) && this.alphaImage != null && alphaImage.getWidth() > 0 && alphaImage.getHeight() > 0 ||
      //or, if color/alpha has been stored as an alpha image...
      this.colorImage != null && colorImage.getImageType() != WfImage.TYPE_INT_RGB;
  }

  /**
   * True if the texture holds a color or alpha image.
   */
  public boolean isLoaded() {
    return hasColorImage() | hasAlphaImage();
  }

  /**
   * True if the texture is taken from a color or alpha wob.
   */
  public boolean isLocked() {
    return this.colorWob != null || this.alphaWob != null;
  }

  private static final boolean isReady(SceneWob wob) {
    return wob != null && wob.getStageImage() != null && wob.getStageImage()._pixelsInitiated();
  }

	public SceneWob getColorWob() { return this.colorWob; }
	public SceneWob getAlphaWob() { return this.alphaWob; }

	/**
	 * A texture image that is uploaded to the renderer.
	 */
	public WfImage getColorImage() { return this.colorImage; }

	/**
	 * A texture alpha image that is uploaded to the renderer.
	 */
	public WfImage getAlphaImage() { return this.alphaImage; }

  public void resetMipmaps() { this.mipmaps.fSize = 0; }

	/**
	 * Since this texture might be used with quads of any size,
	 * build the chain of downsampled textures up to the requested level.
	 */
	protected WfImage getMipmap(int level) {
    if (!hasColorImage() & !hasAlphaImage()) {
      return emptyImage;
			}

    if (this.mipmaps.getSize() == 0) buildMipmaps();

    //fill in missing levels
		this.mipmaps.ensureCapacity(level+1);
    if (level >= this.mipmaps.getSize()) {
      for (int x = this.mipmaps.getSize(); x <= level; x++)
        this.mipmaps.add( downsample((WfImage)this.mipmaps.get(x-1), (WfImage)this.mipmaps.get(x), getMipWidth(x-1), getMipHeight(x-1)) );
    }

    return (WfImage)this.mipmaps.get(level);
	}

  /**
   * <p>Compute the width of the specified mipmap level of the largest image.<br>
   * Returns the width as a logarithm (power of 2).</p>
   */
  protected int getMipWidth(int level) {
    getMipmap(0);
    return Math3D.nonNegative( this.logWidth - level );
	}

  /**
   * <p>Compute the height of the specified mipmap level of the largest image.<br>
   * Returns the height as a logarithm (power of 2).</p>
   */
  protected int getMipHeight(int level) {
    getMipmap(0);
    return Math3D.nonNegative( this.logHeight - level );
	}


  /**
   * Subsample a texture by 2.
   *
   * @param logWidth log2(width).
   * @param logHeight log2(height).
   */
  public static final WfImage downsample(WfImage bigger, WfImage half, int logWidth, int logHeight) {
    int halfLogWidth = Math3D.nonNegative(logWidth - 1);
    int halfLogHeight = Math3D.nonNegative(logHeight - 1);

    if (half == null ||
        half.getWidth() != 1<<halfLogWidth ||
        half.getHeight() != 1<<halfLogHeight) {
      half = new WfImage(1<<halfLogWidth, 1<<halfLogHeight, null, bigger.getImageType());
		}

    int[] bigPix = bigger.getPixels();
    int[] halfPix = half.getPixels();
    for (int y = 0; y < 1<<halfLogHeight; y++) {
      int iHalf = y << halfLogWidth;
      int iBig = y<<1 << logWidth;  //times 2^logWidth
      if (logWidth <= 1) {
        halfPix[iHalf] = bigPix[iBig];
      }
      else if (logHeight <= 1) {
        for (int x = 0; x < 1<<halfLogWidth; x++) {
          halfPix[iHalf++] = bigPix[iBig]; //take every second pixel
          iBig += 2;
			}
		}
      else {
        for (int x = 0; x < 1<<(logWidth-2); x++) {
          //average 4 pixels into 1
          int avg0 = ((bigPix[iBig] & 0xFEFEFEFE)>>>1) + ((bigPix[iBig+1] & 0xFEFEFEFE)>>>1);
          int avg1 = ((bigPix[iBig+2] & 0xFEFEFEFE)>>>1) + ((bigPix[iBig+3] & 0xFEFEFEFE)>>>1);
          iBig += 1 << logWidth;

          int avg2 = ((bigPix[iBig] & 0xFEFEFEFE)>>>1) + ((bigPix[iBig+1] & 0xFEFEFEFE)>>>1);
          int avg3 = ((bigPix[iBig+2] & 0xFEFEFEFE)>>>1) + ((bigPix[iBig+3] & 0xFEFEFEFE)>>>1);
          iBig += 4 - (1 << logWidth);

          //each channel is halved before adding so it cannot carry into the next
          halfPix[iHalf++] = ((avg0 & 0xFEFEFEFE)>>>1) + ((avg2 & 0xFEFEFEFE)>>>1);
          halfPix[iHalf++] = ((avg1 & 0xFEFEFEFE)>>>1) + ((avg3 & 0xFEFEFEFE)>>>1);
			}
		}
			}
		return half;
	}


  /**
   * <p>Return true if this Texture's mipmap chain is invalid and the mipmap generation must be
   * redone with {@link #getMipmap(int)}</p>
   */
  public boolean needsRebuild() {
    return this.hasSource() &&
      (//we have no mipmaps and someone is asking for one
      this.mipmaps.getSize() == 0 ||

      //the texture was created from a WOB object which has since been modified
      (this.hasColorImage() && this.colorWob._wasModifiedInThisFrame()) ||
      (this.hasAlphaImage() && this.alphaWob._wasModifiedInThisFrame()));
  }

  private void buildMipmaps() {
    resetMipmaps();

		WfImage imageToBuild;
    if (hasColorImage()) {
      if (needsRebuild()) {
				imageToBuild = this.colorWob.getStageImage();
        // we DO check if the pixels are initiated
        if (isReady(this.alphaWob)) {
          imageToBuild._setImageType(WfImage.TYPE_INT_ARGB);
          imageToBuild.setAlphaFromBlueMask(this.alphaWob.getStageImage());
				}
		}
      else {
				imageToBuild = this.colorImage;
        if (this.alphaImage != null)
          imageToBuild.setAlphaFromBlueMask(this.alphaImage);
	}

      if (imageToBuild == null) return; //no image

      this.logWidth = 1 + Math3D.log2Table[imageToBuild.getWidth() - 1];
      this.logHeight = 1 + Math3D.log2Table[imageToBuild.getHeight() - 1];

      //resize image to be exact power of 2
      if (imageToBuild.getWidth() != 1<<this.logWidth ||
          imageToBuild.getHeight() != 1<<this.logHeight) {
        this.resized = true;
        WfImage newImage = (WfImage)this.mipmaps.get(0);
        if (newImage == null) {
          newImage = new WfImage(1<<this.logWidth, 1<<this.logHeight, null, imageToBuild.getImageType());
				}

        Math3D.copyScaled(imageToBuild.getPixels(), newImage.getPixels(),
                                imageToBuild.getWidth(), newImage.getWidth(),
                                0, 0, imageToBuild.getWidth(), imageToBuild.getHeight(), 0, 0,
                                newImage.getWidth(), newImage.getHeight());
        imageToBuild = newImage;

        if (this.colorImage != null)
          this.colorImage = imageToBuild;
		}
      this.mipmaps.add(imageToBuild);
	}
    else if (hasAlphaImage()) {
      if (needsRebuild()) {
        imageToBuild = this.alphaWob.getStageImage();
		}
      else {
        imageToBuild = this.alphaImage;
	}
      if (imageToBuild == null) return; //no image

      this.logWidth = 1 + Math3D.log2Table[imageToBuild.getWidth() - 1];
      this.logHeight = 1 + Math3D.log2Table[imageToBuild.getHeight() - 1];

      //resize image to be exact power of 2
      if (imageToBuild.getWidth() != 1<<this.logWidth ||
          imageToBuild.getHeight() != 1<<this.logHeight) {
        this.resized = true;
        WfImage newImage = (WfImage)this.mipmaps.get(0);
        if (newImage == null) {
          newImage = new WfImage(1<<this.logWidth, 1<<this.logHeight, null, imageToBuild.getImageType());
	}

        Math3D.copyScaled(imageToBuild.getPixels(), newImage.getPixels(),
                                imageToBuild.getWidth(), newImage.getWidth(),
                                0, 0, imageToBuild.getWidth(), imageToBuild.getHeight(), 0, 0,
                                newImage.getWidth(), newImage.getHeight());
        imageToBuild = newImage;

        if (this.alphaImage != null)
          this.alphaImage = imageToBuild;
		}

      //move the mask's low byte into the alpha channel of a copy, so that the mask stays as it is
      int[] mask = imageToBuild.getPixels();
      imageToBuild = new WfImage(imageToBuild.getWidth(), imageToBuild.getHeight(), null, imageToBuild.getImageType());
      for (int x=0; x<mask.length; x++) {
        imageToBuild.getPixels()[x] = (mask[x] << 24);
      }
      this.mipmaps.add(imageToBuild);
	}

  }//buildMipmaps

  public int getMemorySize() {
    int count = 40; //object memory
    for (int x=(this.hasSource() && !this.resized)?1:0; x<this.mipmaps.getSize(); x++) {
      count += 4 * ((WfImage)this.mipmaps.get(x)).getPixels().length; //pixels
		}

    return count;
  }

} //class Texture3D
