"""Stand-in models for the two ONNX files the app reads from its assets, which can't be had here.

Usage: /usr/bin/python3 stubs/make_models.py OUT_DIR   (Debian's python3-onnx)

- midas_v21_small_256.onnx stands in for a MiDaS v2.1 small monocular depth model: input "input"
  float [1, 3, 256, 256] (RGB, ImageNet-normalised), output float [1, 256, 256] of relative inverse
  depth (higher = nearer). Here the "depth" is the image's brightness: the mean over its channels,
  so brighter reads as nearer.
- migan_pipeline_v2.onnx stands in for the MI-GAN inpainting pipeline: inputs "image" uint8
  [1, 3, H, W] and "mask" uint8 [1, 1, H, W] (255 keep, 0 hole), any H and W; output uint8
  [1, 3, H, W]: the image with its hole filled with the mean colour of the kept pixels.
"""
import os
import sys

from onnx import TensorProto, checker, helper, save

# ONNX Runtime 1.22 reads IR version 8 with opset 17.
OPSET = [helper.make_opsetid("", 17)]
IR_VERSION = 8


def model(name, nodes, inputs, outputs, initializers=()):
    graph = helper.make_graph(nodes, name, inputs, outputs, list(initializers))
    m = helper.make_model(graph, opset_imports=OPSET, producer_name="make_models.py")
    m.ir_version = IR_VERSION
    checker.check_model(m)
    return m


def depth_model():
    # Mean over the channel axis: [1, 3, 256, 256] -> [1, 256, 256].
    return model(
        "brightness_depth",
        [helper.make_node("ReduceMean", ["input"], ["depth"], axes=[1], keepdims=0)],
        [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 256, 256])],
        [helper.make_tensor_value_info("depth", TensorProto.FLOAT, [1, 256, 256])],
    )


def inpaint_model():
    scalar = lambda name, v: helper.make_tensor(name, TensorProto.FLOAT, [], [v])
    nodes = [
        helper.make_node("Cast", ["image"], ["img"], to=TensorProto.FLOAT),
        helper.make_node("Cast", ["mask"], ["mask_f"], to=TensorProto.FLOAT),
        # keep: 1 for a kept pixel, 0 for a hole pixel.
        helper.make_node("Div", ["mask_f", "c255"], ["keep"]),
        helper.make_node("Mul", ["img", "keep"], ["kept"]),
        helper.make_node("ReduceSum", ["kept", "hw"], ["sum"], keepdims=1),
        helper.make_node("ReduceSum", ["keep", "hw"], ["count0"], keepdims=1),
        helper.make_node("Max", ["count0", "c1"], ["count"]),
        # Mean colour of the kept pixels, [1, 3, 1, 1].
        helper.make_node("Div", ["sum", "count"], ["mean"]),
        helper.make_node("Sub", ["c1", "keep"], ["hole"]),
        helper.make_node("Mul", ["mean", "hole"], ["fill"]),
        helper.make_node("Add", ["kept", "fill"], ["mixed"]),
        helper.make_node("Round", ["mixed"], ["rounded"]),
        helper.make_node("Cast", ["rounded"], ["result"], to=TensorProto.UINT8),
    ]
    return model(
        "mean_colour_inpaint",
        nodes,
        [
            helper.make_tensor_value_info("image", TensorProto.UINT8, [1, 3, "H", "W"]),
            helper.make_tensor_value_info("mask", TensorProto.UINT8, [1, 1, "H", "W"]),
        ],
        [helper.make_tensor_value_info("result", TensorProto.UINT8, [1, 3, "H", "W"])],
        [
            scalar("c255", 255.0),
            scalar("c1", 1.0),
            helper.make_tensor("hw", TensorProto.INT64, [2], [2, 3]),
        ],
    )


def main():
    out_dir = sys.argv[1]
    os.makedirs(out_dir, exist_ok=True)
    save(depth_model(), os.path.join(out_dir, "midas_v21_small_256.onnx"))
    save(inpaint_model(), os.path.join(out_dir, "migan_pipeline_v2.onnx"))


if __name__ == "__main__":
    main()
