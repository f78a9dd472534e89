/*
 * Builds reproducible synthetic fingerprints for the tests. pattern(seed) makes a ridge image once
 * per seed, and impression caches it in patterns. Each impression then samples it with a small
 * turn and shift plus fresh pixel noise. sensor writes a list of impressions as numbered PNG files
 * into a folder per serial. The same seed and impression number always give the same pixels.
 */
package com.welberel.biosol;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Synthetic fingerprints for the tests, 300x400 gray at 500 dpi: Gaussian noise filtered again
 * and again with zero-mean Gabor kernels along a per-seed orientation field (a loop or a whorl
 * with a wobble of its own), soft-binarised inside an elliptic footprint.
 */
final class Fingers
{
	static final int WIDTH = 300, HEIGHT = 400, DPI = 500;
	/**
	 * R is the kernel radius, so kernels are 13x13; BINS splits ridge orientation over half a
	 * turn, π/16 per bin.
	 */
	private static final int R = 6, BINS = 16;
	/**
	 * A concurrent map lets tests run in parallel while computeIfAbsent builds each seed's pattern
	 * once.
	 */
	private static final Map<Integer, float[]> patterns = new ConcurrentHashMap<Integer, float[]>();

	/** Impression 0 is the pattern itself; others are shifted and turned a little, all with fresh noise. */
	static WelberelFPImage impression(int seed, int impression)
	{
		float[] pattern = patterns.computeIfAbsent(seed, Fingers::pattern);
		// Mixing seed and impression gives each pair its own noise and offset while impressions
		// stay below 1000.
		Random random = new Random(seed * 1000L + impression);
		// Impression 0 is untouched; others turn by -4 to under 4 degrees and shift by whole
		// pixels from -4 to 4.
		double angle = impression == 0 ? 0 : Math.toRadians(random.nextDouble() * 8 - 4);
		double dx = impression == 0 ? 0 : random.nextInt(9) - 4, dy = impression == 0 ? 0 : random.nextInt(9) - 4;
		double cos = Math.cos(angle), sin = Math.sin(angle);
		byte[] pixels = new byte[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
			{
				double u = x - WIDTH / 2 - dx, v = y - HEIGHT / 2 - dy;
				// Rotates the output pixel back about the image centre into pattern coordinates
				// and rounds to the nearest pattern pixel; points falling off the pattern read as
				// white 255.
				int sx = (int) Math.round(cos * u + sin * v + WIDTH / 2), sy = (int) Math.round(-sin * u + cos * v + HEIGHT / 2);
				double gray = sx < 0 || sy < 0 || sx >= WIDTH || sy >= HEIGHT ? 255 : pattern[sy * WIDTH + sx];
				pixels[y * WIDTH + x] = (byte) Math.max(0, Math.min(255, gray + random.nextGaussian() * 8));
			}
		return new WelberelFPImage(WIDTH, HEIGHT, pixels);
	}

	/** Writes impressions of the seeds, in order, as PNG files into a new folder dir/serial: a stand-in sensor. */
	static File sensor(Path dir, String serial, int... seeds) throws Exception
	{
		File folder = Files.createDirectories(dir.resolve(serial)).toFile();
		for (int i = 0; i < seeds.length; i++)
			impression(seeds[i], 5 + i).save(new File(folder, String.format("%02d.png", i)).getPath());
		return folder;
	}

	private static float[] pattern(int seed)
	{
		Random random = new Random(seed);
		// One or two core/delta pairs.
		int singular = 1 + random.nextInt(2);
		double[][] cores = new double[singular][], deltas = new double[singular][];
		for (int i = 0; i < singular; i++)
		{
			// With two pairs, i=0 gets side -(50..80) and i=1 +(50..80), putting the pairs on
			// opposite sides.
			double side = singular == 1 ? random.nextDouble() * 120 - 60 : (i * 2 - 1) * (50 + random.nextDouble() * 30);
			cores[i] = new double[] { 150 + side / 3 + random.nextGaussian() * 10, 170 + i * 25 + random.nextGaussian() * 15 };
			deltas[i] = new double[] { 150 + side * 1.6, 290 + random.nextGaussian() * 20 };
		}
		double[] wobble = new double[6];
		for (int i = 0; i < wobble.length; i++)
			wobble[i] = random.nextDouble() * 2 * Math.PI;
		double period = 8 + random.nextDouble() * 2, sigma = 3.5;

		float[][] kernels = new float[BINS][(2 * R + 1) * (2 * R + 1)];
		for (int b = 0; b < BINS; b++)
		{
			// The cosine runs along the normal, π/2 off the bin angle, so ridges lie at angle
			// b·π/16.
			double normal = Math.PI * b / BINS + Math.PI / 2, sum = 0;
			for (int i = 0, v = -R; v <= R; v++)
				for (int u = -R; u <= R; u++, i++)
					sum += kernels[b][i] = (float) (Math.exp(-(u * u + v * v) / (2 * sigma * sigma))
							* Math.cos(2 * Math.PI * (u * Math.cos(normal) + v * Math.sin(normal)) / period));
			// Subtracting the mean makes each kernel sum to zero, so filtering carries no constant
			// offset into the field.
			for (int i = 0; i < kernels[b].length; i++)
				kernels[b][i] -= sum / kernels[b].length;
		}

		int[] bin = new int[WIDTH * HEIGHT];
		float[] field = new float[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
			{
				double theta = 0.4 * Math.sin(x / 70.0 + wobble[0]) * Math.cos(y / 90.0 + wobble[1])
						+ 0.3 * Math.sin((x + y) / 55.0 + wobble[2]) + 0.2 * Math.cos((x - y) / 45.0 + wobble[3]);
				for (int i = 0; i < singular; i++)
					theta += 0.5 * (Math.atan2(y - cores[i][1], x - cores[i][0]) - Math.atan2(y - deltas[i][1], x - deltas[i][0]));
				// Orientation is only defined mod π: theta=-π/4 gives round(-4)=-4, and floorMod
				// gives bin 12.
				bin[y * WIDTH + x] = (int) Math.floorMod(Math.round(theta / Math.PI * BINS), (long) BINS);
				field[y * WIDTH + x] = (float) random.nextGaussian();
			}

		// Each pass leaves an R-pixel border at zero because only interior pixels are filtered.
		for (int pass = 0; pass < 12; pass++)
		{
			float[] next = new float[field.length];
			for (int y = R; y < HEIGHT - R; y++)
				for (int x = R; x < WIDTH - R; x++)
				{
					float[] k = kernels[bin[y * WIDTH + x]];
					float sum = 0;
					for (int i = 0, v = -R; v <= R; v++)
						for (int u = -R, p = (y + v) * WIDTH + x - R; u <= R; u++, i++, p++)
							sum += k[i] * field[p];
					next[y * WIDTH + x] = sum;
				}
			double energy = 0;
			for (float f : next)
				energy += f * f;
			// Scaling to unit RMS before tanh(1.5x) keeps every pass in the same range and pushes
			// values toward ±1, a soft binarisation.
			float scale = (float) Math.sqrt(field.length / energy);
			for (int i = 0; i < next.length; i++)
				next[i] = (float) Math.tanh(next[i] * scale * 1.5);
			field = next;
		}

		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
			{
				double ex = (x - WIDTH / 2) / 125.0, ey = (y - HEIGHT / 2) / 180.0;
				// The footprint is an ellipse with half-axes 125 and 180 pixels; mask is 1 inside
				// and fades to 0 over the last twelfth of its radius.
				double mask = Math.max(0, Math.min(1, (1 - Math.sqrt(ex * ex + ey * ey)) * 12));
				double ridge = 128 + 110 * Math.tanh(2 * field[y * WIDTH + x]);
				// Ridges run from 18 to 238 inside; outside the mask the pixel is white.
				field[y * WIDTH + x] = (float) (255 - mask * (255 - ridge));
			}
		return field;
	}
}
