package app.render;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import app.render.LwoAnimation.Bone;
import app.render.LwoAnimation.BoneGroup;
import app.render.LwoAnimation.EnvelopeData;
import app.render.LwoAnimation.InterpolationType;
import app.render.LwoAnimation.KeyTransform;
import app.render.LwoAnimation.Muscle;
import app.render.LwoAnimation.PoseCopier;
import app.render.LwoAnimation.SceneKeyword;
import app.render.LwoAnimation.Skeleton;
import app.render.LwsReader.LwsBlock;
import app.render.LwsReader.LwsLine;

public final class LwsSceneReader {
	/// <summary>Root transform: half a turn around the Y axis.</summary>
	private final Transform rootTransform;
	
	/// <summary>Reads LWS chunks from stream.</summary>
	private LwsReader chunkReader = null;
	
	/// <summary>Object importation index.</summary>
	private int objectIndex = -1;
	/// <summary>Bone importation index.</summary>
	private int boneIndex = -1;
	
	/// <summary>
	/// Initializes a new instance of LwsSceneReader.
	/// </summary>
	public LwsSceneReader() {
		final Quat boneEditRotation = new Quat();
		final Vec3 upAxis = Vec3.AXIS_Y;
		boneEditRotation.setAxisAngle(upAxis, 3.1415927F);
		
		rootTransform = new Transform();
		rootTransform.setRotation(boneEditRotation);
	}
	
	/// <summary>
	/// Reads a *.LWS animation file and returns the resulting skeleton.
	/// </summary>
	/// <param name="stream">Stream it reads scene chunks.</param>
	/// <param name="importOptions">Notified when the stream is accessed.</param>
	public final LwoAnimation.Skeleton readScene(Stream stream, ModelReaderSettings importOptions) throws IOException {
		chunkReader = new LwsReader(stream);
		objectIndex = -1;
		boneIndex = -1;
		
		try {
			chunkReader.close();
			chunkReader.setStream(chunkReader.stream.open());
			importOptions.fireStreamAccess_(stream);
			
			boolean foundHierarchy = false;
			LwsBlock current;
			// Single-line blocks are skipped until the LWSC header; the break after the switch
			// stops at the first one, and reaching the end without it throws.
			while((current = chunkReader.readNext()) != null) {
				if(current.lines.size() != 1) // Only single line chunks are valid.
					continue;
				
				switch(current.getLine(0).keyword) {
				case LWSC: {
					foundHierarchy = true;
					break;
				}
				default:
					continue;
				}
				
				break;
			}
			
			if(!foundHierarchy) throw new IOException("LWS file format not supported.");
			
			LwoAnimation.Skeleton skeleton = new LwoAnimation.Skeleton();
			parseObjectChunks(skeleton);
			return skeleton;
		} finally {
			// The reader is closed and cleared even when parsing throws.
			chunkReader.close();
			chunkReader = null;
		}
	}
	
	/**
	 * Parses the ObjectChunk.
	 * 
	 * @param skeleton	the skeleton
	 * @throws IOException 
	 */
	private void parseObjectChunks(LwoAnimation.Skeleton skeleton) throws IOException {
		final String objectParsingFailed = "Instance not found.";
		final String boneParsingFailed = "Bone not found.";
		
		// Current scene parsing stuff
		BoneGroup group = null;
		Bone bone = null;
		
		LwsBlock block;
		
		while((block = chunkReader.readNext()) != null) {
			if(block.lines.size() != 1) // Only single line chunks are valid.
				continue;
			
			LwsLine line = block.getLine(0);
			
			switch(line.keyword) {
			/* ------------------- SCENE INFORMATION -------------------
			 * FirstFrame, LastFrame, FramesPerSecond
			 */
			case PreviewFirstFrame: {
				// First frame, last frame and frame rate are kept in keyCount, channelCount and
				// muscleCount; computeKeyTimes divides the first two by the third to turn frames
				// into times.
				skeleton.keyCount = ParserUtils.parseInt(line.value);
				break;
			}
			case CurrentFrame: {
				int currentFrame = ParserUtils.parseInt(line.value);
				break;
			}
			case PreviewLastFrame: {
				skeleton.channelCount = ParserUtils.parseInt(line.value);
				break;
			}
			case FramesPerSecond: {
				skeleton.muscleCount = ParserUtils.parseInt(line.value);
				break;
			}
			/* ------------------- SCENE HIERARCHY -------------------
			 * Object layers, null objects and bones.
			 */
			case AddNullObject: {
				objectIndex++;
				StringTokenizer tokenizer = new StringTokenizer(line.value);
				
				group = new BoneGroup();
				group.index = objectIndex;
				group.name = tokenizer.nextToken();
				skeleton.groups.add(group);
				
				// Clearing the bone makes later bone keywords fail until AddBone, and routes
				// ParentItem to this group.
				bone = null;
				break;
			}
			case LoadObjectLayer: {
				objectIndex++;
				StringTokenizer tokenizer = new StringTokenizer(line.value);
				tokenizer.nextToken();
				// Switching the delimiters to exclude the space keeps spaces inside the file name.
				String filename = tokenizer.nextToken("\t\n\r\f");
	
				group = new BoneGroup();
				group.index = objectIndex;
				group.name = filename;
				skeleton.groups.add(group);
				bone = null;
				break;
			}
			case ObjectMotion: {
				if(group == null) throw new IOException(objectParsingFailed);
				group.source = readKeyFrame(block);
				break;
			}
			case ParentItem: {
				int flags;
				// ParentItem belongs to the current bone once one has been added since the last
				// object line; otherwise it sets the group's parent.
				if(bone == null) {
					if(group == null) throw new IOException(objectParsingFailed);
					// The value is hex; bit 10000000 marks a parent, whose index is the low 28
					// bits, e.g. 10000002 gives depth 2. Hex values of 80000000 and above make
					// parseInt throw NumberFormatException.
					flags = Integer.parseInt(line.value, 16);
					if((flags & 0x10000000) != 0) group.depth = (flags & 0xFFFFFFF);
					else group.depth = -1;
				} else {
					flags = Integer.parseInt(line.value, 16);
					if((flags & 0x10000000) != 0) {
						// Simple parenting
						bone.parentIndex = (flags & 0xFFFFFFF);
						bone.keyIndex = -1;
					} else if((flags & 0x40000000) != 0) {
						// Special parenting
						int keyIndex = (flags & 0xFFF0000) >> 16;
						int parentIndex = (flags & 0xFFFF);
						bone.parentIndex = parentIndex;
						bone.keyIndex = keyIndex;
					} else {
						// No parenting
						bone.parentIndex = -1;
						bone.keyIndex = -1;
					}
				}
				break;
			}
			case AddBone: {
				if(group == null) throw new IOException(objectParsingFailed);
				boneIndex++;
				bone = new Bone();
				bone.boneIndex = boneIndex;
				group.bones.add(bone);
				break;
			}
			case BoneName: {
				if(bone == null) throw new IOException(boneParsingFailed);
				bone.boneName = line.value;
				break;
			}
			case BoneRestPosition: {
				if(bone == null) throw new IOException(boneParsingFailed);
				parseVec3(line.value);
				break;
			}
			case BoneRestDirection: {
				if(bone == null) throw new IOException(boneParsingFailed);
				parseVec3(line.value);
				break;
			}
			case BoneRestLength: {
				if(bone == null) throw new IOException(boneParsingFailed);
				bone.restLength = ParserUtils.parseFloat(line.value);
				break;
			}
			case BoneWeightMapName: {
				if(bone == null) throw new IOException(boneParsingFailed);
				bone.parentName = line.value;
				break;
			}
			case BoneMotion: {
				if(bone == null) throw new IOException(boneParsingFailed);
				bone.source = readKeyFrame(block);
				break;
			}
			case GoalObject: {
				if(bone == null) throw new IOException(boneParsingFailed);
				// A bone takes one pose copier; a second GoalObject fails instead of replacing the
				// first.
				if(bone.poseApplier != null) throw new IOException("Multiple bone constraint not supported.");
				int goalIndex = ParserUtils.parseInt(line.value);
				// LWS goal indices start at 1 (not at 0)
				goalIndex--;
				// The copier gets the whole skeleton and an index, so the goal may be an item read
				// later in the file.
				bone.poseApplier = new PoseCopier(skeleton, goalIndex);
				break;
			}
			case BoneMuscleFlex: {
				if(bone == null) throw new IOException(boneParsingFailed);
				bone.flexed = true;
				break;
			}
			default:
				break;
			}
		}
		
		buildHierarchy(skeleton);
		collectConstraints(skeleton);
		computeKeyTimes(skeleton);
	}
	
	/**
	 * Reads a EnvelopeChunk and returns the resulting keyframe.
	 * 
	 * @param block		the envelope chunk
	 * 
	 * @return		the read keyframe
	 * 
	 * @throws IOException
	 */
	private KeyFrame<Transform> readKeyFrame(LwsBlock block) throws IOException {
		Array<EnvelopeData>[] channels;
		
		LwsLine line;
		
		line = block.getLine(0);
		if(line.keyword != SceneKeyword.ObjectMotion && line.keyword != SceneKeyword.BoneMotion) throw new IOException("Wrong key chunk.");
		
		block = chunkReader.readNext();
		line = block.getLine(0);
		if(line.keyword != SceneKeyword.NumChannels) throw new IOException("Wrong key chunk.");
		int channelCount = ParserUtils.parseInt(line.value);
		
		// Channels are numbered 0 to 8: position, pivot and scale, three each. A higher channel
		// number throws ArrayIndexOutOfBoundsException.
		channels = new Array[9];
		for(int i = 0; i < 9; i++)
			channels[i] = new Array<EnvelopeData>();
		
		for(int i = 0; i < channelCount; i++) {
			block = chunkReader.readNext();
			line = block.getLine(0);
			if(line.keyword != SceneKeyword.Channel) throw new IOException("A channel chunk is expected.");
			int channel = ParserUtils.parseInt(line.value);
			
			block = chunkReader.readNext();
			if(block.lines.size() <= 1) throw new IOException("A multiple block line is expected.");
			int lineIndex = 0;
			
			line = block.getLine(lineIndex++);
			if(line.keyword != SceneKeyword.Envelope) throw new IOException("Envelope chunk expected");
			
			line = block.getLine(lineIndex++);
			if(line.keyword != SceneKeyword.INTEGER) throw new IOException("Integer chunk expected");
			int keyCount = ParserUtils.parseInt(line.key);
			
			for(int j = 0; j < keyCount; j++) {
				line = block.getLine(lineIndex++);
				StringTokenizer tokenizer = new StringTokenizer(line.value);
				// The first token is the key value, kept in min, and the second its time, kept in
				// max; buildKeyFrame reads them that way.
				EnvelopeData keyData = new EnvelopeData();
				keyData.min = ParserUtils.parseFloat(tokenizer.nextToken()); // First value
				keyData.max = ParserUtils.parseFloat(tokenizer.nextToken()); // Second value
				int interpolationType = ParserUtils.parseInt(tokenizer.nextToken()); // see interpolation
				InterpolationType.fromIndex(interpolationType);
				// Each key line needs six more numbers; fewer make nextToken throw
				// NoSuchElementException.
				keyData.values = new float[6];
				for(int k = 0; k < 6; k++)
					keyData.values[k] = ParserUtils.parseFloat(tokenizer.nextToken()); // other values
				channels[channel].add(keyData);
			}
		}
		
		return buildKeyFrame(channels);
	}
	
	/**
	 * Builds up a keyframe from the specified envelope data (LWS internal format).
	 * 
	 * @param channels	the LWS internal format
	 * 
	 * @return		the keyframe
	 */
	private static final KeyFrame<Transform> buildKeyFrame(Array<EnvelopeData>[] channels) {
		// 1) List all key times
		TreeSet<Float> sortedKeyTimes = new TreeSet<Float>();
		for(int i = 0; i < 9; i++) {
			if(channels[i] == null) continue;
			for(EnvelopeData channelData : channels[i]) {		
				float time = channelData.max;
				
				sortedKeyTimes.add(time);
			}
		}
		
		float[] keyTimes = MathFunc.timeSetToArray(sortedKeyTimes);
		KeyTransform[] keyTransforms = new KeyTransform[keyTimes.length];
		for(int i = 0; i < keyTimes.length; i++) {
			keyTransforms[i] = new KeyTransform();
			keyTransforms[i].time = keyTimes[i];
		}
		Vec3 vec = new Vec3();
		
		// 2) Create all keyframes
		for(int i = 0; i < 9; i++) {
			if(channels[i] == null) continue;
			
			for(EnvelopeData channelData : channels[i]) {	
				float time = channelData.max;
				float value = channelData.min;
				
				// Every time looked up here was added to the set in step 1 from the same channel
				// data, so the binary search finds an exact match; it relies on keyTimes being
				// sorted.
				KeyTransform key = keyTransforms[Arrays.binarySearch(keyTimes, time)];
				Transform transf = key.transform;
				
				switch(i) {
				case 0: transf.getPosition(vec); vec.x = value; transf.setPosition(vec);  break;
				case 1: transf.getPosition(vec); vec.y = value; transf.setPosition(vec); break;
				// The z position channel is stored negated; x and y are kept as read.
				case 2: value = -value; transf.getPosition(vec); vec.z = value; transf.setPosition(vec); break;
				case 3: { if(key.pivot == null) key.pivot =  new Vec3(); key.pivot.x = value; } break;
				case 4: { if(key.pivot == null) key.pivot =  new Vec3(); key.pivot.y = value; } break;
				case 5: { if(key.pivot == null) key.pivot =  new Vec3(); key.pivot.z = value; } break;
				case 6: transf.getScale(vec); vec.x = value; transf.setScale(vec); break;
				case 7: transf.getScale(vec); vec.y = value; transf.setScale(vec); break;
				case 8: transf.getScale(vec); vec.z = value; transf.setScale(vec); break;
				}
			}
		}
		
		KeyFrame<Transform> keyFrame = new KeyFrame<Transform>(keyTransforms.length);
		
		// pre process key frame: remove identity and assign rotation based on pivot
		for(KeyTransform key : keyTransforms) {
			// Zero positions and unit scales are dropped and the rotation is always cleared, so a
			// key carries a rotation only when its pivot is non-zero.
			if(key.transform.hasPosition() && key.transform.getPosition(new Vec3()).isZeroVector()) key.transform.setPosition(null);
			if(key.transform.hasScale() && key.transform.getScale(new Vec3()).isUnitVector()) key.transform.setScale(null);
			key.transform.setRotation(null);
			
			if(key.pivot != null && !key.pivot.isZeroVector()) {
				Quat q = new Quat();
				// Pivot channels 3 to 5 are read as angles: x turns around Y and y around X, both
				// negated, then z around Z, composed in that order. Changing the order changes the
				// result for combined turns.
				q.setAxisAngle(Vec3.AXIS_Y, -key.pivot.x);
				q.multiply(q, new Quat().setAxisAngle(Vec3.AXIS_X, -key.pivot.y));
				q.multiply(q, new Quat().setAxisAngle(Vec3.AXIS_Z, key.pivot.z));
				key.transform.setRotation(q);
			}
			
			keyFrame.insert(key.time, key.transform);
		}
		
		return keyFrame;
	}
	
	/**
	 * Parses the specified string containing three floats separated by whitespace.
	 * 
	 * @param value		the string to read
	 * @return	the built Vec3
	 */
	protected static Vec3 parseVec3(String value) {
		StringTokenizer tokenizer = new StringTokenizer(value);
		return new Vec3(ParserUtils.parseFloat(tokenizer.nextToken()),
						ParserUtils.parseFloat(tokenizer.nextToken()),
						ParserUtils.parseFloat(tokenizer.nextToken()));
	}
	
	/**
	 * Builds scene hierarchy (group hierarchy + bone hierarchy).
	 * 
	 * @param skeleton		the skeleton
	 */
	private static void buildHierarchy(Skeleton skeleton) {
		// By default, all groups and bones are root ones
		skeleton.rootGroups = skeleton.groups.clone();
		
		// 1) Handle Groups
		for(BoneGroup group : skeleton.groups) {
			// A group whose depth matches no group index also stays a root.
			if(group.depth == -1) continue; // 0xFF... = root
			
			for(BoneGroup parent : skeleton.groups) {
				if(group.depth == parent.index) {
					parent.subGroups.add(group);
					skeleton.rootGroups.remove(group);
					break;
				}
			}
		}
		
		// 2) Handle Bones
		for(BoneGroup group : skeleton.groups) {
			group.childBones = group.bones.clone();
			
			for(Bone bone : group.bones) {
				// Only bones parented to their own group with a key index attach to another bone
				// of that group; all others stay in childBones as roots. The key index is matched
				// against boneIndex, which counts bones across all groups.
				if(bone.parentIndex != group.index || bone.keyIndex == -1) continue; // 0xFF... = root
				
				for(Bone parent : group.bones) {
					if(bone.keyIndex == parent.boneIndex) {
						parent.children.add(bone);
						group.childBones.remove(bone);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Gather all bone constraint into groups.
	 * 
	 * @param skeleton		the skeleton
	 */
	private void collectConstraints(Skeleton skeleton) {
		// 1) Handle Bones
		for(BoneGroup group : skeleton.groups) {
			for(Bone bone : group.childBones)
				collectConstraintPairs(skeleton, group, bone);
		}
	}
	
	/**
	 * Gather recursively two neighbor muscle bones.
	 * 
	 * @param skeleton		the skeleton
	 * @param group			the bone group
	 * @param parent		the muscle parent bone
	 */
	private void collectConstraintPairs(Skeleton skeleton, BoneGroup group, Bone parent) {
		if(parent.flexed) {
			for(Bone child : parent.children) {
				// A muscle joins only a flexed parent with a directly flexed child; recursion goes
				// on through every child, so a chain of three flexed bones yields two muscles.
				if(child.flexed) {
					Muscle muscle = new Muscle(parent, child);
					// done is true only when neither bone's key frame has exactly one key.
					muscle.done = parent.source.size() != 1 && child.source.size() != 1;
					group.muscles.add(muscle);
				}
				
				collectConstraintPairs(skeleton, group, child);
			}
		} else {
			for(Bone child : parent.children)
				collectConstraintPairs(skeleton, group, child);
		}
	}
	
	/**
	 * Computes skeleton key times, and resolve parenting matrices.
	 * 
	 * @param skeleton		the skeleton
	 */
	private void computeKeyTimes(Skeleton skeleton) {
		// Get a sorted set of key times
		TreeSet<Float> sortedKeyTimes = new TreeSet<Float>();
		for(BoneGroup group : skeleton.groups) {
			// Scene object key times
			if(group.source != null)
				group.source.listKeyTimes(sortedKeyTimes);
			// Bone key times
			for(Bone bone : group.bones) {
				if(bone.source != null)
					bone.source.listKeyTimes(sortedKeyTimes);
			}
		}
		
		final float[] keyTimesArray = MathFunc.timeSetToArray(sortedKeyTimes);
		
		// Convert muscle time in key time
		skeleton.poseCount = 0;
		skeleton.tagCount = keyTimesArray.length - 1;
		// A zero frame rate would make both divisions infinite or NaN, so the pose and tag search
		// is skipped then.
		if(skeleton.muscleCount != 0) {
			final float muscleRestTime = (float)skeleton.keyCount / (float)skeleton.muscleCount;
			final float muscleGestureTime = (float)skeleton.channelCount / (float)skeleton.muscleCount;
			for(int i = 0; i < keyTimesArray.length; i++) {
				// Finds the first key index whose time is above the rest time minus 0.001. With
				// first frame 30 at 30 fps the rest time is 1.0, and times {0, 0.5, 1.0, 2.0} give
				// poseCount 2.
				if (muscleRestTime - keyTimesArray[i] < 0.001F) {
					skeleton.poseCount = i;
					break;
				}
			}
			if (skeleton.poseCount != 0) {
				for (int i = keyTimesArray.length - 1; i >= 0; i--) {
					// Searches backwards for the last key time below the gesture time plus 0.001;
					// last frame 60 at 30 fps gives 2.0 and, with the times above, tagCount 3.
					// This is skipped when poseCount is 0, leaving tagCount at the last index, or
					// -1 when there are no keys.
					if (keyTimesArray[i] - muscleGestureTime < 0.001F) {
						skeleton.tagCount = i;
						break;
					}
				}
			}
		}
		
		insertSceneKeyTimes(skeleton, sortedKeyTimes);
		
		// Apply transformations on the whole skeleton
		for(BoneGroup group : skeleton.rootGroups)
			applyTransforms(group, null, true, false);
		for(BoneGroup group : skeleton.rootGroups)
			applyTransforms(group, null, false, true);
		
		// Muscles are solved only after every bone has its final pose.
		for(BoneGroup group : skeleton.groups) {
			for(Muscle muscle : group.muscles)
				muscle.solve();
		}
	}
	
	/**
	 * Inserts a key time at each group transform change.
	 * 
	 * @param skeleton		the skeleton
	 * @param keyTimes		the key time set
	 */
	private final void insertSceneKeyTimes(Skeleton skeleton, TreeSet<Float> keyTimes) {
		for(BoneGroup group : skeleton.groups)
			insertObjectKeyTimes(group, keyTimes);
	}	
	
	/**
	 * Inserts a key time at each group and bone transform change.
	 * 
	 * @param group		the bone group
	 * @param keyTimes		the key time set
	 */
	private final void insertObjectKeyTimes(BoneGroup group, TreeSet<Float> keyTimes) {
		// The full scene key time set is passed to every group and bone, so all their key frames
		// are aligned on the same times before transforms are applied.
		// An item without a motion block stays at rest: one identity key.
		if(group.source == null)
			(group.source = new KeyFrame<Transform>(1)).insert(0F, new Transform());
		group.source.insertTimes(keyTimes);
		
		for(Bone bone : group.bones)
			insertBoneKeyTimes(bone, keyTimes);
		
		for(BoneGroup subGroup : group.subGroups)
			insertObjectKeyTimes(subGroup, keyTimes);
	}
	
	/**
	 * Inserts a key time at each bone transform change.
	 * 
	 * @param bone		the bone
	 * @param keyTimes		the key time set
	 */
	private final void insertBoneKeyTimes(Bone bone, TreeSet<Float> keyTimes) {
		if(bone.source == null)
			(bone.source = new KeyFrame<Transform>(1)).insert(0F, new Transform());
		bone.source.insertTimes(keyTimes);
		for(Bone child : bone.children)
			insertBoneKeyTimes(child, keyTimes);
	}
	
	/**
	 * Recursive function that compute scene groups/bones transforms.
	 * 
	 * @param group		scene group
	 * @param parent		parent scene group
	 * @param updateGroups		<c>true</c> if group transform must be processed
	 * @param applyBones		<c>true</c> if bone transform/pose process must be processed
	 */
	private void applyTransforms(BoneGroup group, BoneGroup parent, boolean updateGroups, boolean applyBones) {	
		// 1) Convert group transforms into world space.
		if(updateGroups)
			group.compose(parent != null? parent.result : null);
		
		// 2) Apply transformation into each bone (recursive)
		if(applyBones) {
			for(Bone bone : group.childBones)
				applyFrame(bone, group.result);
		}
		
		// 3) Repeat for sub groups
		for(BoneGroup child : group.subGroups)
			applyTransforms(child, group, updateGroups, applyBones);
	}
	
	/**
	 * Recursive function that compute bone transform/pose at the specified time.
	 * 
	 * @param bone		the bone
	 * @param parentMatrix		parent transform
	 */
	private void applyFrame(Bone bone, KeyFrame<Transform> parentMatrix) {
		bone.compose(parentMatrix);
	
		// The pose copier runs after the bone's own key frame and before its children, so the
		// children build on the copied result.
		if(bone.poseApplier != null)
			bone.poseApplier.apply(bone.result);
		
		for(Bone child : bone.children)
			applyFrame(child, bone.result);
	}
}
